package com.wellebex.gmubase.manager;

import android.content.Context;
import android.util.Xml;

import com.wellebex.gmubase.utils.LogUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 解析assets下的template.xml:
 * &lt;template name="page" class="com.x.PageActivity"&gt;&lt;param name="k" value="v"/&gt;&lt;/template&gt;
 */
public class TemplateParser {

    private static final String TAG = "TemplateParser";
    private static final String TEMPLATE_FILE = "template.xml";

    private final Map<String, TemplateItem> templates = new HashMap<String, TemplateItem>();

    public TemplateParser(Context context) {
        InputStream in = null;
        try {
            in = context.getAssets().open(TEMPLATE_FILE);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            TemplateItem current = null;
            // Only start tags matter. Text and end tags are skipped.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("template".equals(parser.getName())) {
                    // A later template with the same name replaces the earlier one. A missing name
                    // or class attribute gives a null key or a null class name.
                    current = new TemplateItem(parser.getAttributeValue(null, "class"));
                    templates.put(parser.getAttributeValue(null, "name"), current);
                } else if ("param".equals(parser.getName()) && current != null) {
                    current.getBundle().putString(parser.getAttributeValue(null, "name"),
                            parser.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            // On failure the map keeps whatever was parsed before the error. A missing file leaves
            // the map empty.
            LogUtils.e(TAG, "read " + TEMPLATE_FILE + " failed: " + e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * @return 模板，未定义时为null
     */
    public TemplateItem getTemplate(String name) {
        return templates.get(name);
    }
}
