package com.wellebex.gmubase.manager;

import android.os.Bundle;

/**
 * template.xml中的一个页面模板：页面类名及其附加参数
 */
public class TemplateItem {

    private final String classname;
    /**
     * Holds the values of the param tags. TemplateParser fills it after construction, so the
     * Bundle is returned for writing.
     */
    private final Bundle bundle = new Bundle();

    public TemplateItem(String classname) {
        this.classname = classname;
    }

    public String getClassname() {
        return classname;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
