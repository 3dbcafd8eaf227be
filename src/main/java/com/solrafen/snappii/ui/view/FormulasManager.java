/*
 * Runs the formulas of one form's controls against the views, which are keyed by control id. For
 * each control it builds up to two calculations and records the controls each formula reads. It
 * evaluates a formula on a snapshot of every view's text plus the device location. The result
 * comes back through the listener into notifyValueRecalculated. That method either toggles the
 * view's visibility or stores a new value and passes it to the base class's onValueUpdated, with
 * depth counting how deeply those calls nest.
 */
package com.solrafen.snappii.ui.view;

import android.location.Location;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.formulas.FormulasEngine;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Formulas of a form's controls: VALUE for calculated fields, SHOW for visibility formulas. Tags
 * take the values of the form's views; <user.location.latitude/longitude> the app's location.
 */
public class FormulasManager extends FormulasManagerBase {

    // Bounds the chain of recalculations that a new value starts (cycles would never end).
    private static final int MAX_DEPTH = 10;

    /**
     * Maps control id to view; the same keys name the values that a formula's tags read and the
     * view that a result goes to.
     */
    private final Map<String, SView> views;
    /**
     * Counts the notifyValueRecalculated calls now nested inside onValueUpdated; the finally block
     * brings it back down even when propagation throws.
     */
    private int depth;

    /**
     * Hands each finished calculation straight to notifyValueRecalculated; recalculate calls the
     * listener it is given before it returns.
     */
    private final CalculationListener listener = new CalculationListener() {
        @Override
        public void calculationFinished(Calculation calculation, String result) {
            notifyValueRecalculated(calculation, result);
        }
    };

    public FormulasManager(Collection<Control> controls, Map<String, SView> views) {
        super(controls);
        this.views = views;
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    protected List<? extends Calculation> getCalculationsFor(Control control) {
        List<Calculation> result = new ArrayList<Calculation>();
        // Gives zero, one or two calculations, VALUE first: a calculated field with a null formula
        // gets no VALUE entry, and any control with a visibility formula gets a SHOW entry.
        if (control instanceof CalculatedField && ((CalculatedField) control).getFormula() != null) {
            result.add(calculation(control, CalculationGoal.VALUE, ((CalculatedField) control).getFormula()));
        }
        if (control.getVisibilityFormula() != null) {
            result.add(calculation(control, CalculationGoal.SHOW, control.getVisibilityFormula()));
        }
        return result;
    }

    private static Calculation calculation(Control control, CalculationGoal goal, Formula formula) {
        Calculation calculation = new Calculation();
        calculation.setControlId(control.getControlId());
        calculation.setGoal(goal);
        calculation.setFormula(formula);
        return calculation;
    }

    // Every <tag> but the user's own is a control the formula depends on.
    @Override
    protected void fillDependencies(Calculation calculation) {
        String formula = calculation.getFormula().getFormula();
        // Null formula text is matched as an empty string, so it yields no dependencies. Example:
        // if group 1 of the tag pattern yields A, A and user.location.latitude, dependsOn gets A
        // once.
        Matcher matcher = FormulasEngine.TAG.matcher(formula != null ? formula : "");
        while (matcher.find()) {
            String tag = matcher.group(1);
            if (!tag.startsWith("user.") && !calculation.getDependsOn().contains(tag)) {
                calculation.getDependsOn().add(tag);
            }
        }
    }

    @Override
    protected CalculationListener getCalculationListener() {
        return listener;
    }

    @Override
    protected void recalculate(Calculation calculation, CalculationListener listener) {
        // Views whose value is null get no entry, so their tags find nothing in the map.
        Map<String, String> values = new HashMap<String, String>();
        for (Map.Entry<String, SView> entry : views.entrySet()) {
            SValue value = entry.getValue().getValue();
            if (value != null) {
                values.put(entry.getKey(), value.getText());
            }
        }
        Location location = SnappiiApplication.getInstance().getLocation();
        if (location != null) {
            // Added only when a location is known, as Double.toString text, so 51.5 becomes
            // "51.5".
            values.put("user.location.latitude", Double.toString(location.getLatitude()));
            values.put("user.location.longitude", Double.toString(location.getLongitude()));
        }
        listener.calculationFinished(calculation, FormulasEngine.evaluate(calculation.getFormula().getFormula(), values));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void notifyValueRecalculated(Calculation calculation, String result) {
        SView view = views.get(calculation.getControlId());
        if (view == null) {
            return;
        }
        // A SHOW result only changes visibility and starts no further recalculation.
        if (calculation.getGoal() == CalculationGoal.SHOW) {
            view.setVisible(getBooleanFormulaResult(result, calculation.getFormula()));
            return;
        }
        SValue value = new SValue(calculation.getControlId(), result);
        view.setValue(value);
        // A new value recalculates the formulas that read it.
        if (depth < MAX_DEPTH) {
            depth++;
            try {
                onValueUpdated(value);
            } finally {
                depth--;
            }
        }
    }
}
