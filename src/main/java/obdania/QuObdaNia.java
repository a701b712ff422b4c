/*
 * Plugs into the host GUI as an extension. Installing it builds an ObdaNiaExtensionCommands
 * object, registers the actions gathered from its annotated fields and adds a vertical separator
 * to the toolbar. The action it holds wraps an ObdaNiaCommand, so choosing it opens the plugin
 * window. getResourceFiles reads a classpath resource as a list of lines.
 */
package obdania;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Orientation;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;

import org.controlsfx.control.action.Action;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import wellatec.lib.gui.ActionTools;
import wellatec.lib.gui.WellaTecGUI;
import wellatec.lib.gui.extensions.WellaTecExtension;
import wellatec.lib.gui.tools.IconFactory;

public class QuObdaNia implements WellaTecExtension{
    private static final Logger logger = LoggerFactory.getLogger(QuObdaNia.class);
    
	@Override
    public void installExtension(WellaTecGUI wellatec) {
        addWellaTecCommands(wellatec); 
    }
    
	@Override
    public String getName() {
        return "HistoQu extension";
    }
    
	@Override
    public String getDescription() {
        return "HistoQu extension description";
    }

    private void addWellaTecCommands(WellaTecGUI wellatec) {        
    	ObdaNiaExtensionCommands commands = new ObdaNiaExtensionCommands(wellatec);
        wellatec.installActions(ActionTools.getAnnotatedActions(commands)); 
        	        
        final ToolBar toolbar = wellatec.getToolBar(); 
        toolbar.getItems().add(new Separator(Orientation.VERTICAL));
    }   
    
    public class ObdaNiaExtensionCommands {         
        /**
         * These annotations supply the menu path, icon and description for the action held in this
         * field.
         */
        @ActionTools.ActionMenu("Extensions>HistoQu>") 
        @ActionTools.ActionIcon(IconFactory.PathIcons.SCREENSHOT)    
        
        @ActionTools.ActionDescription("HistoQu action descriptor.")
        final public Action actionInit;
          
        /**
         * One ObdaNiaCommand is made per commands object, so repeated runs of the action share its
         * single window.
         */
        ObdaNiaExtensionCommands(final WellaTecGUI wellatec){
            final ObdaNiaCommand command = new ObdaNiaCommand(wellatec);                    
            actionInit = ActionTools.createAction(command, "Run HistoQu");
        }          
    } 
    
     /**
      * Returns one entry per line of the resource text, decoded with the platform default charset;
      * both streams are closed by the try-with-resources.
      */
     private List<String> getResourceFiles(String path) throws IOException {
        List<String> filenames = new ArrayList<>();
        try( InputStream in = getResourceAsStream(path); BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
            String resource;

            while( (resource = br.readLine()) != null ) {
                filenames.add(resource);
            }
        }
        return filenames;
    }
     
    private InputStream getResourceAsStream(String resource) {
        return getClass().getClassLoader().getResourceAsStream(resource);
    }

    /**
     * Gives the current thread's context loader, which may differ from the class's own loader used
     * by getResourceAsStream.
     */
    private ClassLoader getContextClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }
}
