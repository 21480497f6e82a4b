package com.telraren.eitvplay.jobs;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvplay.Host;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.SubscribeActivity;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.telraren.eitvplay.jobs.AppScreen.*;

@RunWith(RobolectricTestRunner.class)
public class ScratchCTest {
    @Test
    public void explore() throws Exception {
        long t0 = System.currentTimeMillis();
        MainActivity main = startNew();
        System.out.println("started in " + (System.currentTimeMillis() - t0));
        menu(main, "Planos");
        until(main, "PLANO ESSENCIAL");
        tap(main, "Assinar");
        Activity sub = Host.follow(main, a -> a instanceof SubscribeActivity && shows(a, "Plano Essencial"), 15000);
        Host.settle(1000);
        System.out.println(texts(sub));
        ((CustomInputField) sub.findViewById(R.id.card_number)).setText("4111111111111111");
        ((CustomInputField) sub.findViewById(R.id.card_name)).setText("Ana Souza");
        ((CustomInputField) sub.findViewById(R.id.card_cvv)).setText("123");
        ((Spinner) sub.findViewById(R.id.year_spinner)).setSelection(2);
        ((CheckBox) sub.findViewById(R.id.agreement_checkbox)).setChecked(true);
        tap(sub, "Assinar");
        Host.settle(3000);
        System.out.println(texts(sub));
        System.out.println(dialog());
    }
}
