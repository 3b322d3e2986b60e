/*
 * Prints diagnostics for a list of selected elements: each element's runtime class, whether it is
 * a Requirement, the class of every direct child, and the foreign ID and text of each child that
 * is a Requirement. Nothing is returned and the model is not changed.
 */
package com.dorrefen.coreqt.engine;

import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.polarsys.kitalpha.vp.requirements.Requirements.Requirement;

public class RequirementExtractor {

    public void extractRequirements(List<EObject> elements) {
        System.out.println(">>> Coreqt: Extracting requirements for " + elements.size() + " elements.");
        
        for (EObject e : elements) {
            System.out.println("DEBUG: Selected Element: " + e.getClass().getName());
            if (e instanceof Requirement) {
                System.out.println("DEBUG: Is Instance of Requirement VP Class");
            }
            
            // Only direct children are checked, so requirements nested deeper, for example inside
            // sub-folders, are not printed.
            for (EObject content : e.eContents()) {
                System.out.println("  DEBUG Content: " + content.getClass().getName());
                
                // Check if it is a Requirement Object
                if (content instanceof Requirement) {
                    Requirement req = (Requirement) content;
                    System.out.println("Found Requirement: " + req.getReqIFForeignID() + " - " + req.getReqIFText());
                }
            }
        }
    }
}
