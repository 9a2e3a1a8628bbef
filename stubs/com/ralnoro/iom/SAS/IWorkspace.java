/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SAS;

/** A compute server session: its language service, files and utilities. */
public interface IWorkspace extends org.omg.CORBA.Object {
    ILanguageService LanguageService();

    IFileService FileService();

    IUtilities Utilities();

    void Close() throws com.ralnoro.iom.SASIOMDefs.GenericError;
}
