package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.config.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FormulasTest {

    private static String calc(String id, String formula) {
        return "{'class':'CalculatedField','controlId':'" + id + "','controlType':'CALCULATED_FIELD','formula':{'formula':'" + formula + "'}}";
    }

    private static List<String> order(String... controls) {
        String json = "{'forms':[{'controlId':'f','controlType':'FORM','controls':[" + String.join(",", controls) + "]}]}";
        FormulasManager manager = new FormulasManager(Config.fromJson(json).getFormById("f").getControls(), new HashMap<String, SView>());
        manager.init();
        List<String> ids = new ArrayList<String>();
        for (FormulasManagerBase.Calculation c : manager.getCalculations()) {
            ids.add(c.getControlId() + ":" + c.getGoal());
        }
        return ids;
    }

    @Test
    public void dependenciesFirstUnresolvedInGivenOrder() {
        String label = "{'controlId':'c1','controlType':'LABEL','visibilityFormula':{'formula':'<c3> > 1'}}";
        assertEquals(Arrays.asList("c2:VALUE", "c3:VALUE", "c1:SHOW"),
                order(label, calc("c3", "<c2> + 1"), calc("c2", "<c1> * 2 + <user.location.latitude>")));
        assertEquals(Arrays.asList("a:VALUE", "b:VALUE", "c:VALUE"),
                order(calc("a", "<b> + 1"), calc("b", "<a> + 1"), calc("c", "<missing>")));
    }
}
