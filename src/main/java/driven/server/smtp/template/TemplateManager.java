/*
 * Loads each Template's resource text into one StringTemplate group at construction, keyed by the
 * template's key. merge looks up the template that a context names, sets the context's attributes
 * and renders the result. Because TemplateContext extends this class, every context builds and
 * loads its own group.
 */
package driven.server.smtp.template;

import driven.common.util.logging.DrivenLogger;

import org.antlr.stringtemplate.StringTemplate;
import org.antlr.stringtemplate.StringTemplateGroup;
import org.antlr.stringtemplate.language.DefaultTemplateLexer;
import org.apache.commons.io.IOUtils;

public class TemplateManager {

    final StringTemplateGroup templates = new StringTemplateGroup( "TemplateGroup", DefaultTemplateLexer.class );

    public TemplateManager() {
        for( Template template : Template.values() )
            templates.defineTemplate( template.getKey(), loadTemplate( template.getPath() ) );
    }

    public String merge( TemplateContext context ) {
        StringTemplate t = templates.getInstanceOf( context.getTemplate().getKey() );
        t.setAttributes( context.getContext() );
        return t.toString();
    }

    private String loadTemplate( String template ) {
        try {
            // Reads the classpath resource relative to this class as UTF-8. Any failure, such as a
            // missing resource, is logged and yields null for that template.
            return IOUtils.toString( TemplateManager.class.getResourceAsStream( template ), "UTF-8" );
        } catch( Exception exception ) {
            DrivenLogger.LOG.error( "error loading template {}", template, exception );
        }

        return null;
    }
}
