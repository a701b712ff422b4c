/*
 * Runs as the plugin's menu command: on its first run it creates one window owned by the host
 * GUI's stage, then each run hands that same window to FrameManager and shows the root view,
 * printing any exception.
 */
package obdania;

import gui.FrameManager;

import javafx.stage.Stage;

import wellatec.lib.gui.WellaTecGUI;

class ObdaNiaCommand implements Runnable {
	
    private WellaTecGUI wellatec; 
    private Stage stage;

    public ObdaNiaCommand(final WellaTecGUI wellatec) { 
        this.wellatec = wellatec; 
    }
    
 
    
    @Override 
    public void run() {  
               
        try{
        	if (stage==null) {
            	stage = new Stage();
                stage.initOwner(wellatec.getStage());
                stage.setTitle("Acme HistoQu plugin v2.0.0");
            }  
            
	        FrameManager.setData(wellatec, stage);	        
	        FrameManager.showRootView();	          
        }
        catch(Exception e) {
            e.printStackTrace();
        } 
        
    }
}
