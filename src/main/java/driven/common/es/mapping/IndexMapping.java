package driven.common.es.mapping;

import java.util.ArrayList;
import java.util.List;

/**
 * One document of the templates YAML: the templates for one index designation, or for all
 * indexes when the designation is DrivenMapper.GLOBAL_INDEX_TEMPLATE.
 */
public class IndexMapping {
    public String indexDesignation;
    public List<TemplateMapping> templates = new ArrayList<TemplateMapping>();
}
