/*
 * Keeps the formula calculations of a set of controls and reruns the ones affected when values
 * change. init asks the subclass for each control's calculations, notes whether any formula
 * mentions the user location, lets subclasses fill dependencies, and then orders the list so that
 * each calculation comes after the ones it depends on. onValueUpdated and onValuesUpdated pick the
 * calculations whose dependsOn holds the changed control id and hand each one to the subclass's
 * recalculate together with its listener. init must run before any recalculation call, which
 * otherwise throws. Value updates are ignored while the manager is disabled, but recalculateAll
 * and recalculateAllLocation still run.
 */
package com.solrafen.snappii.ui.view;

import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class FormulasManagerBase {
    private static final String TAG = FormulasManagerBase.class.getSimpleName();

    /**
     * sortCalculations treats every control in this list that is not a CalculatedField as an input
     * that is already available.
     */
    private List<Control> controls = new ArrayList<Control>();
    /**
     * Defaults to false, so value updates are ignored until setEnabled(true) is called.
     */
    private boolean enabled;
    private boolean isInitialized = false;
    private boolean hasLocations = false;

    private List<Calculation> calculations = new ArrayList<Calculation>();

    /**
     * Copies the lists by reference, so both managers share the same Calculation and Control
     * objects.
     */
    public FormulasManagerBase(FormulasManagerBase another) {
        controls.addAll(another.controls);
        enabled = another.enabled;
        isInitialized = another.isInitialized;
        hasLocations = another.hasLocations;
        calculations.addAll(another.calculations);
    }

    public FormulasManagerBase(Collection<Control> controls) {
        this.controls.addAll(controls);
    }

    protected void init() {
        isInitialized = true;
        hasLocations = false;
        // Clearing first lets init run again without duplicating calculations.
        getCalculations().clear();
        for (Control cc : controls) {
            List<? extends Calculation> calcs = getCalculationsFor(cc);
            if (calcs != null) {
                for (Calculation calculation : calcs) {
                    // fillDependencies is empty here; unless a subclass fills dependsOn, every
                    // calculation stays dependency-free and matches no value update.
                    findLocationCalculation(calculation);
                    fillDependencies(calculation);
                }

                getCalculations().addAll(calcs);
            }
        }

        // Sorting waits until every control is gathered, because dependencies can point across
        // controls.
        postprocessCalculations();
    }

    protected List<Calculation> getCalculations() {
        return calculations;
    }

    protected void fillDependencies(Calculation calculation) {
    }

    protected void findLocationCalculation(Calculation calculation) {
        if (!hasLocations) {
            // Searches the raw formula text for the <user.location prefix; after the first match,
            // later calls skip the search.
            hasLocations = StringUtils.contains(calculation.getFormula().getFormula(), "<user.location");
        }
    }

    protected List<Calculation> getDependentCalculations(final String dependency) {
        // Scans every calculation and keeps the sorted order, so dependents are rerun in
        // dependency order. Copying into a new list lets callers change the result.
        Collection<Calculation> result = Collections2.filter(getCalculations(), new Predicate<Calculation>() {
            @Override
            public boolean apply(Calculation calculation) {
                return calculation.getDependsOn().contains(dependency);
            }
        });
        return Lists.newArrayList(result);
    }

    protected void postprocessCalculations() {
        List<Calculation> sorted = sortCalculations(getCalculations());
        if (sorted != null) {
            // If sorting fails, the unsorted list stays in use rather than being dropped.
            calculations = sorted;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected abstract CalculationListener getCalculationListener();

    public void onValueUpdated(SValue value) {
        checkInitialized();

        if (!enabled) {
            return;
        }

        String updatedControlId = value.getControlId();
        // Only calculations that name this control directly are rerun here; calculations that
        // depend on their results are not collected.
        List<Calculation> dependent = getDependentCalculations(updatedControlId);

        Log.d(TAG, "To recalculate " + dependent.size());

        recalculate(dependent);
    }

    public void onValuesUpdated(Collection<SValue> values) {
        checkInitialized();

        if (!enabled) {
            return;
        }

        // A calculation that depends on several updated controls is added once for each of them.
        // For example, with updates for A and B and a formula using both, it runs twice.
        List<Calculation> dependent = new ArrayList<Calculation>();
        for (SValue value : values) {
            List<Calculation> calculations = getDependentCalculations(value.getControlId());
            dependent.addAll(calculations);
        }

        recalculate(dependent);
    }

    protected List<Control> getControls() {
        return controls;
    }

    protected void recalculate(Collection<? extends Calculation> toRecalculate) {
        checkInitialized();

        for (Calculation calculation : toRecalculate) {
            Log.v(TAG, "Calculate formula: " + calculation.getFormula());
            // The listener is requested from the subclass again for each calculation.
            recalculate(calculation, getCalculationListener());
        }
    }

    public void recalculateAll() {
        checkInitialized();

        List<Calculation> calculations = getCalculations();
        // Reruns everything in sorted order and does not check enabled.
        recalculate(calculations);
    }

    public void recalculateAllLocation() {
        checkInitialized();

        Collection<Calculation> filtered = Collections2.filter(getCalculations(), new Predicate<Calculation>() {
            @Override
            public boolean apply(Calculation calculation) {
                return StringUtils.contains(calculation.getFormula().getFormula(), "<user.location");
            }
        });

        recalculate(filtered);
    }

    protected abstract void recalculate(Calculation calculation, CalculationListener listener);

    protected Boolean getBooleanFormulaResult(String formulaResult, Formula formulaData) {
        // Only case-insensitive "true" or "false" are parsed; anything else, null included, gives
        // false without inversion. "TRUE" with an inverted formula gives false, and "yes" gives
        // false either way.
        boolean parseable = "false".equalsIgnoreCase(formulaResult) || "true".equalsIgnoreCase(formulaResult);
        Boolean result;
        if (parseable) {
            result = Boolean.valueOf(formulaResult);
            if (formulaData.isInverted()) {
                result = !result;
            }
        } else {
            result = false;
        }
        return result;
    }

    protected abstract List<? extends Calculation> getCalculationsFor(Control control);

    protected List<Calculation> sortCalculations(List<Calculation> calculations) {
        List<Calculation> result = new LinkedList<Calculation>();
        List<Calculation> unresolved = new LinkedList<Calculation>();
        Set<String> calculatedDepends = new HashSet<String>();

        unresolved.addAll(calculations);

        // Stable sort by goal, so within a pass DEFAULT_VALUE calculations are placed before
        // VALUE, then ITEM_LIST_VALUE, ENABLE and SHOW.
        Collections.sort(unresolved, new CalculationsSequenceComparator());

        // Plain controls count as resolved from the start; a CalculatedField id becomes resolved
        // only once one of its calculations is placed.
        for (Control c : controls) {
            if (!(c instanceof CalculatedField)) {
                calculatedDepends.add(c.getControlId());
            }
        }

        // Each pass places every calculation whose inputs are all resolved, and a pass that places
        // nothing returns null. Example: C reads plain A, and D reads C. If C comes first in the
        // list, one pass places both; if D comes first, a second pass places D.
        int prevSize = Integer.MAX_VALUE;
        while (!unresolved.isEmpty()) {
            Iterator<Calculation> it = unresolved.iterator();
            while (it.hasNext()) {
                Calculation calc = it.next();
                if (calculatedDepends.containsAll(calc.getDependsOn())) {
                    result.add(calc);
                    // The id counts as resolved once one calculation of that control is placed,
                    // even while other goals of the same control are still pending.
                    calculatedDepends.add(calc.getControlId());
                    it.remove();
                }
            }

            if (prevSize == result.size()) {
                Log.e(TAG, "Some formulas has unresolved dependencies");
                result = null;
                break;
            } else {
                prevSize = result.size();
            }
        }

        return result;
    }

    private void checkInitialized() {
        if (!isInitialized) {
            throw new IllegalStateException("Formulas manager is not initialized");
        }
    }

    /**
     * Meaningful only after init; before that it returns false.
     */
    public boolean needLocationPermission() {
        return hasLocations;
    }

    protected abstract void notifyValueRecalculated(Calculation calculation, String result);


    public static interface CalculationListener {
        public void calculationFinished(Calculation calculation, String result);
    }

    public static enum CalculationGoal {
        DEFAULT_VALUE,
        VALUE,
        ITEM_LIST_VALUE,
        ENABLE,
        SHOW
    }

    /**
     * One formula bound to a control together with the goal its result sets. dependsOn lists the
     * control ids the formula reads and is filled by subclasses.
     */
    public static class Calculation {
        private String controlId;
        private CalculationGoal goal;
        private Formula formula;

        private List<String> dependsOn = new ArrayList<String>();

        public List<String> getDependsOn() {
            return dependsOn;
        }

        public String getControlId() {
            return controlId;
        }

        public void setControlId(String controlId) {
            this.controlId = controlId;
        }

        public CalculationGoal getGoal() {
            return goal;
        }

        public void setGoal(CalculationGoal goal) {
            this.goal = goal;
        }

        public Formula getFormula() {
            return formula;
        }

        public void setFormula(Formula formula) {
            this.formula = formula;
        }
    }

    private static class CalculationsSequenceComparator implements Comparator<Calculation> {
        @Override
        public int compare(Calculation lhs, Calculation rhs) {
            // Orders by the declaration order of CalculationGoal; a null goal throws
            // NullPointerException.
            return lhs.getGoal().compareTo(rhs.getGoal());
        }
    }
}
