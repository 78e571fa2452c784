// Stand-in for JMessage's cn.jpush.im.android.api.model.Message (the JMessage chat SDK is served by no
// registry): one custom message of a single conversation, its sender's chat name and its text fields.
package cn.jpush.im.android.api.model;

import java.util.HashMap;
import java.util.Map;

public class Message {
    private final String fromName;
    private final Map<String, String> content;

    public Message(String fromName, Map<String, String> content) {
        this.fromName = fromName;
        this.content = new HashMap<String, String>(content);
    }

    public String getFromName() {
        return fromName;
    }

    /** The content's value for the key; null when it has none. */
    public String getStringValue(String key) {
        return content.get(key);
    }
}
