/*
 * Keeps a list of plan widgets that act as one single-choice group: checking any of them unchecks
 * the rest and reports its plan object to the listener. selectPlan picks a plan by matching it
 * against each widget's plan object. The getters read the checked widget's plan and installments.
 */
package com.telraren.eitvplay.userinterface.widgets;

import android.widget.CompoundButton;

import com.telraren.eitvcloudapi.model.TVODPrice;
import com.telraren.eitvcloudapi.model.UserGroupInfo;

import java.util.LinkedList;

public class SelectionGroup extends LinkedList<PlanDurationWidget> implements CompoundButton.OnCheckedChangeListener {

    private PlanSelectionListener selectionListener;
    private String groupLabel;

    private void uncheckAll() {
        for (int i = 0; i < size(); i++) {
            get(i).setChecked(false, groupLabel);
        }
    }

    /**
     * Registers the group as the widget's checked listener, so widgets must be added through this
     * method to take part in the group.
     */
    public void addItem(PlanDurationWidget view) {
        add(view);
        view.setCheckedListener(this);
    }

    /**
     * Plan items match by name and TVOD prices by id; any other pair, including mixed types, never
     * matches.
     */
    public boolean isSameItem(Object objectA, Object objectB) {
        if (objectA instanceof UserGroupInfo.PlanItem && objectB instanceof UserGroupInfo.PlanItem) {
            UserGroupInfo.PlanItem planA = (UserGroupInfo.PlanItem) objectA;
            UserGroupInfo.PlanItem planB = (UserGroupInfo.PlanItem) objectB;
            return planA.getName().equals(planB.getName());
        } else if (objectA instanceof TVODPrice && objectB instanceof TVODPrice) {
            TVODPrice priceA = (TVODPrice) objectA;
            TVODPrice priceB = (TVODPrice) objectB;
            return priceA.id.equals(priceB.id);
        } else {
            return false;
        }
    }

    public Object getSelectedPlanObject() {
        for (int i = 0; i < size(); i++) {
            PlanDurationWidget view = get(i);
            if (view.isChecked()) {
                return view.getPlanObject();
            }
        }

        return null;
    }

    public int getSelectedInstallments() {
        for (int i = 0; i < size(); i++) {
            PlanDurationWidget view = get(i);
            if (view.isChecked()) {
                return view.getSelectedInstallments();
            }
        }

        // One installment is the default when nothing is checked.
        return 1;
    }

    public void setGroupLabel(String label) {
        this.groupLabel = label;
    }

    public void setSelectionListener(PlanSelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * A null plan selects the first widget, while a plan with no match leaves every widget
     * unchecked.
     */
    public void selectPlan(Object plan) {
        uncheckAll();

        if (plan == null) {
            //Select default item
            if (size() > 0) {
                get(0).setChecked(true, groupLabel);
            }
        } else {
            for (int i = 0; i < size(); i++) {
                PlanDurationWidget view = get(i);
                Object viewPlanObject = view.getPlanObject();
                if (isSameItem(plan, viewPlanObject)) {
                    view.setChecked(true, groupLabel);
                    break;
                }
            }
        }
    }

    /**
     * Clearing all and then rechecking leaves only this widget checked. The button's tag must hold
     * its PlanDurationWidget, and the listener is told only when a widget is checked.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        uncheckAll();
        if (isChecked) {
            PlanDurationWidget tag = (PlanDurationWidget) buttonView.getTag();
            tag.setChecked(true, groupLabel);

            if (selectionListener != null) {
                selectionListener.onPlanSelected(tag.getPlanObject());
            }
        }
    }

    public interface PlanSelectionListener {
        void onPlanSelected(Object planObject);
    }
}
