package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.Tab;
import com.solrafen.snappii.values.SFormValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A stack of forms per tab of the config. Each stack starts lazily with its tab's form; the
 * current form is the top of the current tab's stack.
 */
public class FormManager {

    private final Map<String, LinkedList<SFormValue>> stacks = new HashMap<String, LinkedList<SFormValue>>();
    private int currentTabIndex;

    private List<Tab> getTabs() {
        Config config = SnappiiApplication.getConfig();
        return config != null && config.getTabs() != null ? config.getTabs() : Collections.<Tab>emptyList();
    }

    // Null while no config is loaded.
    public String getCurrentTab() {
        List<Tab> tabs = getTabs();
        return currentTabIndex < tabs.size() ? tabs.get(currentTabIndex).getId() : null;
    }

    public int getCurrentTabIndex() {
        return currentTabIndex;
    }

    private LinkedList<SFormValue> getStack(String tabId) {
        LinkedList<SFormValue> stack = stacks.get(tabId);
        if (stack == null) {
            stack = new LinkedList<SFormValue>();
            for (Tab tab : getTabs()) {
                if (tab.getId().equals(tabId)) {
                    stack.add(new SFormValue(tab.getFormId()));
                    stacks.put(tabId, stack);
                }
            }
        }
        return stack;
    }

    public int getCurrentTabSize() {
        return getStack(getCurrentTab()).size();
    }

    public boolean isFirstFormForTab(String tab) {
        return getStack(tab).size() <= 1;
    }

    public void pushForm(SFormValue form) {
        getStack(getCurrentTab()).add(form);
    }

    // The tab's first form is never popped; returns whether a form was removed.
    public boolean popForm() {
        LinkedList<SFormValue> stack = getStack(getCurrentTab());
        if (stack.size() <= 1) {
            return false;
        }
        stack.removeLast();
        return true;
    }

    public SFormValue getCurrentForm() {
        LinkedList<SFormValue> stack = getStack(getCurrentTab());
        return stack.isEmpty() ? null : stack.getLast();
    }

    public void reset() {
        stacks.clear();
        currentTabIndex = 0;
    }
}
