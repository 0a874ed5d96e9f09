/* Stand-in for the sibling module's multi-language text of an enum (kd.epm.eb.common.enums.MultiLangEnumBridge): keeps the text, key and project. */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String text;
    private final String key;
    private final String project;

    public MultiLangEnumBridge(String text, String key, String project) {
        this.text = text;
        this.key = key;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, project);
    }
}
