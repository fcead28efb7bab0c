/*
 * Compresses response bodies with gzip when the request's Accept-Encoding mentions gzip, by
 * passing the chain a wrapper response whose stream writes through a GZIPOutputStream. The wrapper
 * creates the compressor lazily on the first getOutputStream or getWriter call and drops every
 * Content-Length header, since the compressed size differs. The filter calls finish in a finally
 * block, so the gzip trailer is written even when the chain throws.
 */
package driven.server.filter;

import driven.common.http.filter.AbstractHttpFilter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Gzips the response body for clients that accept gzip.
 */
public class GZIPResponseFilter extends AbstractHttpFilter {

	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		final String accept = request.getHeader("Accept-Encoding");
		// This is a substring test, so "gzip, deflate" qualifies. A missing header sends the
		// response uncompressed.
		if (accept == null || !accept.contains("gzip")) {
			chain.doFilter(request, response);
			return;
		}
		final GZIPResponse gzipResponse = new GZIPResponse(response);
		try {
			chain.doFilter(request, gzipResponse);
		} finally {
			gzipResponse.finish();
		}
	}

	/**
	 * Compresses what is written through it; the length of the plain body no longer applies.
	 */
	static class GZIPResponse extends HttpServletResponseWrapper {

		private GZIPOutputStream gzip;
		private ServletOutputStream stream;
		private PrintWriter writer;

		GZIPResponse(HttpServletResponse response) {
			super(response);
		}

		@Override
		public ServletOutputStream getOutputStream() throws IOException {
			if (stream == null) {
				// The Content-Encoding header is set only once a body stream is requested, so a
				// response that writes no body does not claim gzip.
				setHeader("Content-Encoding", "gzip");
				gzip = new GZIPOutputStream(getResponse().getOutputStream());
				stream = new ServletOutputStream() {
					public void write(int b) throws IOException { gzip.write(b); }
					public void write(byte[] b, int off, int len) throws IOException { gzip.write(b, off, len); }
					// Writes block, so the stream always reports ready and ignores write
					// listeners.
					public boolean isReady() { return true; }
					public void setWriteListener(WriteListener listener) { }
				};
			}
			return stream;
		}

		@Override
		public PrintWriter getWriter() throws IOException {
			if (writer == null)
				writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
			return writer;
		}

		@Override
		public void flushBuffer() throws IOException {
			if (writer != null)
				writer.flush();
			// Compressed bytes are pushed out before the wrapped response flushes.
			if (gzip != null)
				gzip.flush();
			super.flushBuffer();
		}

		/**
		 * Ignored, because a length for the plain body would not match the compressed bytes.
		 */
		@Override
		public void setContentLength(int len) {
		}

		@Override
		public void setContentLengthLong(long len) {
		}

		@Override
		public void setHeader(String name, String value) {
			if (!"Content-Length".equalsIgnoreCase(name))
				super.setHeader(name, value);
		}

		@Override
		public void addHeader(String name, String value) {
			if (!"Content-Length".equalsIgnoreCase(name))
				super.addHeader(name, value);
		}

		/**
		 * GZIPOutputStream.finish writes the trailer without closing the underlying stream. If
		 * nothing was written, gzip is null and nothing happens.
		 */
		void finish() throws IOException {
			if (writer != null)
				writer.flush();
			if (gzip != null)
				gzip.finish();
		}
	}
}
