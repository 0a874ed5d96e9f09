/*
 * Pairs a query key with a SelectCommandInfo. KDOlapRequestUtils uses the key as the query id,
 * which it splits on underscores to pick views, and takes the command's filters as the query's
 * dimensions.
 */
package kd.epm.eb.olap.impl.utils;

import kd.bos.olap.dataSources.SelectCommandInfo;

public class OlapCommandInfo {

    private String key;

    private SelectCommandInfo command;

    public String getKey() {
        return key;
    }

    public SelectCommandInfo getCommand() {
        return command;
    }

    public OlapCommandInfo(String key, SelectCommandInfo command) {
        this.key = key;
        this.command = command;
    }

    public static OlapCommandInfo of(String key, SelectCommandInfo command) {
        return new OlapCommandInfo(key, command);
    }

}
