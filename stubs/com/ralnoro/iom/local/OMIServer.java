/*
 * Stand-in of the host platform's servers (see README, stubs/): runs in this process.
 */
package com.ralnoro.iom.local;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.metadata.remote.impl.MdRepository;
import org.omg.CORBA.StringHolder;

/** The XML interface of the in-process metadata server. */
public class OMIServer extends org.omg.CORBA.LocalObject implements IOMI {
    public int GetRepositories(StringHolder repositories, int flags, String options) throws GenericError {
        try {
            MdRepository r = MdRepository.getInstance();
            repositories.value = "<Repositories> <Repository Id=\"" + r.getReposId() + "\" Name=\"" + r.getName()
                    + "\" /> </Repositories>";
            return 0;
        } catch (Exception e) {
            throw new GenericError(e.getMessage());
        }
    }
}
