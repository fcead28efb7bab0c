/*
 * Lets every request through while the indexes are not all current, a restart is pending or dev
 * mode is on. Once the indexes are current, no restart is pending and dev mode is off, it logs the
 * reindex status and falls back to the inherited system-user or admin check.
 */
package driven.server.filter;

import com.google.inject.Inject;

import driven.common.DrivenProps;
import driven.common.es.status.IndexStatusManager;
import driven.common.reindex.ReindexUtil;
import driven.common.util.logging.DrivenLogger;
import driven.server.es.ESInitializer;
import driven.server.es.reindex.ReindexManager;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReindexAccessFilter extends SystemAccessFilter
{
    private final IndexStatusManager indexStatusManager;
    private final ReindexManager reindexManager;

    @Inject
    public ReindexAccessFilter(DrivenProps drivenProps, ReindexManager reindexManager, ESInitializer esInitializer)
    {
        super(drivenProps);
        this.reindexManager = reindexManager;
        // The status manager is fetched once here, so the filter keeps using whichever instance
        // ESInitializer returned at construction.
        this.indexStatusManager = esInitializer.getIndexStatusManager();
    }

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        if (!ReindexUtil.isAllCurrent(indexStatusManager) || reindexManager.isRestartNeeded() || drivenProps.isDevMode())
        {
            chain.doFilter(request, response);
        }
        else
        {
            DrivenLogger.LOG.warn("non-admin access restricted when status is {}", reindexManager.getReindexStatus());
            super.doFilter(request, response, chain);
        }
    }
}
