/*
 * Keeps one license text as a single document with fixed id "0" under the License type, addressed
 * through the entity index alias. write deletes any existing document and then indexes a map
 * holding the text; read returns that text or null; delete removes the document only after read
 * has found a text in it.
 */
package driven.common.es.client.entity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import driven.common.es.client.ESClientProvider;
import driven.common.es.index.TimeBasedIndex;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.action.get.GetResponse;

public class LicenseClient {

	private ESClientProvider clientProvider;

	private static final String TYPE = "License";
	private static final String ID = "0";

	private final ObjectMapper mapper = new ObjectMapper();
	private final ObjectWriter writer = mapper.writerWithType(Map.class);
	private final ObjectReader reader = mapper.reader(Map.class);
	private final String index;

	public LicenseClient(ESClientProvider esClientProvider){
		this.clientProvider = esClientProvider;
		this.index = clientProvider.getIndexManager().getTimeBasedIndex(TimeBasedIndex.IndexType.DRIVEN_ENTITY).getAlias();
	}

	public void write(String licenseText) throws IOException{
		delete();

		Map<String, String> license = new HashMap<>();
		license.put("id", "0");
		license.put("text", licenseText);

		clientProvider.get().prepareIndex(index, TYPE, ID)
			.setSource(writer.writeValueAsString(license))
			.execute().actionGet();
	}

	public String read() throws IOException{

		GetResponse response = clientProvider.get().prepareGet(index, TYPE, ID).execute().actionGet();

		if (response.isExists()) {
			// Parsed as a raw map; a document without a text field reads as null, and a non-string
			// value is turned into text with String.valueOf.
			Map license = reader.readValue(response.getSourceAsString());
			return license.containsKey("text")? String.valueOf(license.get("text")): null;
		}

		return null;
	}

	public void delete() throws IOException{
		// Reads first, so no request is sent when no text exists; a stored document lacking text
		// is therefore left in place.
		if (read() != null){
			clientProvider.get().prepareDelete(index, TYPE, ID).execute().actionGet();
		}
	}

}
