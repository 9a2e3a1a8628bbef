package com.ralnoro.iquery.execution2;

import com.ralnoro.util.LocalizableString;

import java.util.Date;

/** The setters of a result set, used while it is built, and its labels by result item id. */
public interface ResultSetUpdateInterface {

    public void setResultSetDate(Date date);

    public void setQuery(String query) throws ExecutionException;

    public void setStoredProcessLog(String storedProcessLog);

    public void setSASLog(String log);

    /**
     * Labels and descriptions are kept per rsid, as given by the caller.
     */
    public LocalizableString getLabels(String rsid) throws ExecutionException;

    public LocalizableString getDescriptions(String rsid) throws ExecutionException;

    public void setLabels(String rsid, LocalizableString labels) throws ExecutionException;

    public void setDescriptions(String rsid, LocalizableString descriptions) throws ExecutionException;
}
