/*
 * Carries an energy result: an error code, error text and a list of EnergyItem entries; the empty
 * constructor leaves all three null.
 */
package com.galdarix.internet.conditioner.app.bean;

import java.util.ArrayList;

public class Energy extends Entity {
   
    public String error;
    public String error_info;
    public ArrayList<EnergyItem> energyItems;
    
    public Energy(String error, String error_info,
            ArrayList<EnergyItem> energyItems) {
        super();
        this.error = error;
        this.error_info = error_info;
        this.energyItems = energyItems;
    }
    
    public Energy(){
        
    }
}
