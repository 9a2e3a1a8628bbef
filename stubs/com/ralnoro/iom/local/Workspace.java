/*
 * Stand-in of the host platform's servers (see README, stubs/): runs in this process.
 */
package com.ralnoro.iom.local;

import com.ralnoro.iom.SAS.IFileService;
import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.IUtilities;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SASIOMCommon.ISessionControl;

/** A session of the compute server stand-in. */
public class Workspace extends org.omg.CORBA.LocalObject implements IWorkspace, ISessionControl {
    private final LanguageService languageService = new LanguageService();
    private final FileService fileService = new FileService();
    private final HostSystem hostSystem = new HostSystem();

    public ILanguageService LanguageService() {
        return languageService;
    }

    public IFileService FileService() {
        return fileService;
    }

    public IUtilities Utilities() {
        return hostSystem;
    }

    public void Close() {
        languageService.close();
        fileService.close();
    }

    /** Ends the session: what runs is cancelled and its database connection closed. */
    public void Kill(int killTimer) {
        languageService.Cancel();
        Close();
    }
}
