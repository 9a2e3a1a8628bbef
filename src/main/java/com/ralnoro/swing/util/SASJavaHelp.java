package com.ralnoro.swing.util;

/**
 * The online help of the viewer's Swing dialogs, given by the viewer to the editors it
 * opens (null where there is none). It names the help set the dialogs' help topics are in.
 */
public class SASJavaHelp {

    private final String helpSetName;

    public SASJavaHelp(String helpSetName) {
        // Kept as given, null included; nothing here checks or looks up the help set.
        this.helpSetName = helpSetName;
    }

    /** @return the name of the help set */
    public String getHelpSetName() {
        return helpSetName;
    }
}
