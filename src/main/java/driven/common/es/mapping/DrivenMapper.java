/*
 * Loads index mapping definitions from YAML classpath resources: first the template mappings for
 * the "__GLOBAL__" designation and for the subclass's own designation, then the per-type mappings,
 * each of which gets those templates appended. Subclasses supply the designation and the routing
 * flag, and callers read the resulting type set or its type names.
 */
package driven.common.es.mapping;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import driven.DrivenException;
import driven.common.util.logging.DrivenLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public abstract class DrivenMapper {

    public static final String MAPPINGS_FILEPATH = "/driven/common/es/mapping/";
    public static final String GLOBAL_MAPPINGS_FILE =
            MAPPINGS_FILEPATH + "templates-es-mappings.yml";

    public static final String GLOBAL_INDEX_TEMPLATE = "__GLOBAL__";

    protected final Yaml typeYaml;
    protected final Yaml indexYaml = new Yaml(new Constructor(IndexMapping.class));

    protected final Set<TypeMapping> typeMappings;
    protected final List<TemplateMapping> globalTemplateMappings;
    protected final List<TemplateMapping> indexTemplateMappings;

    /**
     * The one-argument form reads its templates from the shared global templates file.
     */
    public DrivenMapper(final String typeMappingName) {
        this(typeMappingName, GLOBAL_MAPPINGS_FILE);
    }

    public DrivenMapper(final String typeMappingFile, final String templateMappingFile) {
        typeYaml = new Yaml(new Constructor(TypeMapping.class));
        globalTemplateMappings = new ArrayList<TemplateMapping>();
        indexTemplateMappings = new ArrayList<TemplateMapping>();
        typeMappings = new HashSet<TypeMapping>();

        // A missing resource is not an error here: the constructor logs and returns, so the mapper
        // ends up with no type mappings and no templates.
        if (templateMappingFile == null || getClass().getResourceAsStream(templateMappingFile) == null) {
            DrivenLogger.LOG.error("missing global config file: {}", templateMappingFile);
            return;
        }
        if (getClass().getResourceAsStream(typeMappingFile) == null) {
            DrivenLogger.LOG.error("missing  config file: {}", typeMappingFile);
            return;
        }

        // Templates must load before types, because each type mapping copies both template lists;
        // documents whose designation is neither __GLOBAL__ nor this mapper's own are skipped.
        // getIndexDesignation runs during construction, before subclass fields are set, so an
        // override must not rely on them.
        for (final Object curMapping : indexYaml.loadAll(getClass().getResourceAsStream(templateMappingFile))) {
            final IndexMapping indexMapping = (IndexMapping) curMapping;
            if (GLOBAL_INDEX_TEMPLATE.equals(indexMapping.indexDesignation)) {
                globalTemplateMappings.addAll(indexMapping.templates);
            } else if (this.getIndexDesignation().equals(indexMapping.indexDesignation)) {
                indexTemplateMappings.addAll(indexMapping.templates);
            }
        }

        for (final Object curMapping : typeYaml.loadAll(getClass().getResourceAsStream(typeMappingFile))) {
            final TypeMapping typeMapping = (TypeMapping) curMapping;
            // A type mapping equal to one already loaded, by TypeMapping's own equality, aborts
            // construction with DrivenException.
            if (typeMappings.contains(typeMapping)) {
                throw new DrivenException("type mapping already defined for " +
                        typeMapping.getType() +
                        " in " + typeMappingFile);
            }

            ESDataFormatConverter.resolveTypeDefaults(typeMapping);

            // Index-specific templates are appended before global ones, so they come first in each
            // type's template list.
            typeMapping.templates.addAll(indexTemplateMappings);
            typeMapping.templates.addAll(globalTemplateMappings);
            typeMappings.add(typeMapping);
        }
    }

    public abstract String getIndexDesignation();

    /**
     * Returns the live set rather than a copy, so changes made by callers affect this mapper.
     */
    public Set<TypeMapping> getTypeMappings() {
        return typeMappings;
    }


    public String[] getTypeMappingNames() {
        final Function<TypeMapping, String> typeMappingToName = new Function<TypeMapping, String>() {
            @Override
            public String apply(TypeMapping input) {
                return input.getType();
            }
        };
        // The names come from a HashSet, so their order in the array is unspecified.
        final Collection<String> typeNames = Collections2.transform(getTypeMappings(), typeMappingToName);
        return Iterables.toArray(typeNames, String.class);
    }


    public abstract Boolean getDefaultRoutingRequired();

}
