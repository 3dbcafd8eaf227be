package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.ListFieldControl;

import java.util.ArrayList;
import java.util.List;

public class ListItemControl extends AdvancedControl {
    private List<ListFieldControl> pageControls = new ArrayList<ListFieldControl>();

    public List<ListFieldControl> getPageControls() {
        return pageControls;
    }
}
