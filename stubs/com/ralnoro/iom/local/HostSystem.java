/*
 * Stand-in of the host platform's servers (see README, stubs/): runs in this process.
 */
package com.ralnoro.iom.local;

import com.ralnoro.iom.SAS.IHostSystem;
import com.ralnoro.iom.SAS.IUtilities;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfStringHolder;

/** Facts about the machine that this process runs on. */
public class HostSystem extends org.omg.CORBA.LocalObject implements IHostSystem, IUtilities {
    public IHostSystem HostSystem() {
        return this;
    }

    public void GetInfo(StringSeqHolder software, VariableArray2dOfStringHolder hardware) {
        String host;
        try {
            host = java.net.InetAddress.getLocalHost().getHostName();
        } catch (java.net.UnknownHostException e) {
            host = "localhost";
        }
        software.value = new String[] { System.getProperty("java.version"), System.getProperty("java.vendor"), host,
                System.getProperty("os.name"), System.getProperty("os.version") };
        hardware.value = new String[][] { { System.getProperty("os.arch"),
                String.valueOf(Runtime.getRuntime().availableProcessors()) } };
    }
}
