/*
 * Post-processes the Swagger model after resource scanning. Description and summary texts that
 * start with the "$$" marker are replaced by localised strings from the core English resource
 * bundle. afterScan walks every path and operation, rewrites each operation's description and
 * summary and each parameter's description, and hands query parameters to
 * SwaggerHelper.applyDynamicParameters. Failures are logged at debug level and never interrupt the
 * scan.
 */
package com.weldero.connectivity.etx.rest.providers;

import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.model.CoreConstants;

import io.swagger.annotations.SwaggerDefinition;
import io.swagger.jaxrs.Reader;
import io.swagger.jaxrs.config.ReaderListener;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.QueryParameter;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Custom class to modify Swagger output. */
@SwaggerDefinition
public class RestApiReaderListener implements ReaderListener {

    private static Logger logger = LoggerFactory.getLogger(RestApiReaderListener.class);

    /**
     * Marks a text as a bundle key: everything after the marker is the key, so "$$user.name" looks
     * up "user.name".
     */
    private static String I18N_prefix = "$$";

    /**
     * Nothing is changed before scanning.
     */
    public void beforeScan(Reader reader, Swagger openAPI) {

    }

    /**
     * Called after Swagger spec enumeration. Replaces descriptions and summaries starting with the
     * I18N prefix by their localized text.
     */
    public void afterScan(Reader reader, Swagger openAPI) {
        try{
            // The bundle locale is fixed to English, whatever language the client uses.
            String lang = "en";
            Locale locale = new Locale(lang);
            ResourceBundle resourceBundle = EtxCore.getResourceBundle(locale,CoreConstants.ResourceType.resources);
            for(Map.Entry<String, Path> entry : reader.getSwagger().getPaths().entrySet()) {
                Path path = entry.getValue();
                List<Operation> operations = path.getOperations();
                for(Operation operation : operations){
                    try{
                        // Operations with a null parameter list are skipped entirely, so their
                        // description and summary keep the "$$" text.
                        if( operation.getParameters() != null )
                        {
                            //handle operation description and summary
                            if( operation.getDescription() != null && operation.getDescription().startsWith(I18N_prefix))
                            {
                                operation.setDescription(getText(resourceBundle, operation.getDescription().substring(I18N_prefix.length()) ));
                            }
                            if( operation.getSummary() != null && operation.getSummary().startsWith(I18N_prefix))
                            {
                                operation.setSummary(getText(resourceBundle, operation.getSummary().substring(I18N_prefix.length()) ));
                            }

                            //handle the parameter description
                            for(Parameter parameter : operation.getParameters()){
                                String paraDescription = parameter.getDescription();
                                if(paraDescription != null && paraDescription.startsWith(I18N_prefix)){
                                    String description = getText(resourceBundle, paraDescription.substring(I18N_prefix.length()) );
                                    parameter.setDescription(description);
                                }
                                // Only query parameters get this extra processing; other kinds
                                // keep just their translated description.
                                if( parameter instanceof QueryParameter )
                                {
                                    SwaggerHelper.applyDynamicParameters(parameter);
                                }
                            }
                        }
                    }
                    catch(Exception e){
                        // Catching per operation means a failing operation is skipped while the
                        // rest of the spec is still processed.
                        logger.debug("error", e);
                    }
                }
            }
        }
        catch(Exception e){
            // Covers failures while loading the bundle or walking the paths; the spec is then left
            // partly or wholly untranslated.
            logger.debug("error", e);
        }
    }

    /**
     * Returns an empty string when the key is missing or the lookup fails, so a missing key blanks
     * the text instead of leaving the "$$" form in place.
     */
    private String getText(ResourceBundle resourceBundle, String key){
        try{
            return resourceBundle.getString(key);
        }
        catch(Exception e){
            logger.debug("error", e);
        }
        return "";
    }
}
