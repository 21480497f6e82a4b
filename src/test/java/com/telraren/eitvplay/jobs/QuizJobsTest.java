/*
 * Tests a quiz that MainActivity.openQuiz opens for the server's current user: answering every
 * question, including a file question filled with a photo, passes it, and leaving questions
 * unanswered blocks the send. openQuiz fetches the user and waits for the QuizActivity; choose and
 * collect find answer buttons by id across the whole view tree; attachPhoto plays the file chooser
 * and a camera app by hand through Robolectric's started-activity records and delivers each result
 * back in order.
 */
package com.telraren.eitvplay.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CompoundButton;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.Host;
import com.telraren.eitvplay.upload.ActionOpenDocumentActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.QuizActivity;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import static com.telraren.eitvplay.jobs.AppScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuizJobsTest {

    @Test
    public void answeringTheQuizWithAPhotoPassesIt() throws Exception {
        QuizActivity quiz = openQuiz();
        // Options are picked by position among all buttons with the id, in tree order: the second
        // radio button, then the first and third checkboxes.
        choose(quiz, R.id.selection_radio, 1);
        choose(quiz, R.id.selection_check, 0);
        choose(quiz, R.id.selection_check, 2);
        ((CustomInputField) quiz.findViewById(R.id.text_field)).setText("Jesus é o Verbo que se fez carne.");
        attachPhoto(quiz, false);
        tap(quiz, "Enviar respostas");
        until(quiz, "Aprovado");
        // The full score line uses decimal commas: 10,00 of 10,00 is 100,00%.
        assertTrue(shows(quiz, "Sua pontuação: 10,00/10,00 (100,00%)"));
        // Passing finishes the quiz screen with result code 5100.
        assertEquals(5100, shadowOf(quiz).getResultCode());
    }

    @Test
    public void anUnansweredQuestionBlocksSending() throws Exception {
        QuizActivity quiz = openQuiz();
        // Only the radio question is answered, so sending must fail with a dialog and a
        // per-question prompt, and no pass.
        choose(quiz, R.id.selection_radio, 1);
        tap(quiz, "Enviar respostas");
        untilDialog(quiz, "Não foi possível enviar as respostas.");
        assertTrue(shows(quiz, "Responda esta pergunta"));
        assertFalse(shows(quiz, "Aprovado"));
    }

    @Test
    public void aPhotoIsAttachedWhenTheChooserWasRecreatedWhileTheCameraRan() throws Exception {
        // Runs the photo flow with the chooser recreated between starting the camera and receiving
        // its result.
        attachPhoto(openQuiz(), true);
    }

    /** A new user's quiz, opened as the players open it (no quiz data passed along). */
    private static QuizActivity openQuiz() throws Exception {
        MainActivity main = startNew();
        // The user is fetched from the server, since openQuiz needs it and no quiz data is passed.
        User user = (User) call(HttpRequester::requestUser).body();
        // Quiz "1" is opened with null quiz data, which makes the quiz screen load everything
        // itself.
        main.openQuiz(EitvApplication.getInstance().getCurrentInstance(), user, "1", null, null, false);
        // Waits until a QuizActivity showing the lesson title is on top and returns it.
        return until(main, QuizActivity.class, "Revisão da lição 1");
    }

    /**
     * With fewer matching buttons than index + 1, get throws IndexOutOfBoundsException.
     */
    private static void choose(Activity quiz, int id, int index) {
        java.util.List<CompoundButton> options = new java.util.ArrayList<>();
        // Searching from the decor view covers every question in the window, not only the visible
        // content.
        collect(quiz.getWindow().getDecorView(), id, options);
        click(options.get(index));
    }

    private static void collect(android.view.View v, int id, java.util.List<CompoundButton> out) {
        // Depth-first pre-order: a view is added before its children, which fixes the index order
        // choose relies on. A non-button view carrying the id would throw ClassCastException here.
        if (v.getId() == id) out.add((CompoundButton) v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), id, out);
        }
    }

    /**
     * The file question's chooser, its camera button, and a camera app that saves a photo; the
     * chooser is recreated meanwhile if asked, as a low-memory device does.
     */
    private static void attachPhoto(QuizActivity quiz, boolean recreated) throws Exception {
        // A new process on a device: the file provider's roots, kept in a static field across
        // tests, are read again for this test's files folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Both permissions are granted so the chooser can offer the camera without a prompt.
        shadowOf(quiz.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.exemplo.camera";
        camera.activityInfo.name = "Camera";
        // A camera activity is registered for ACTION_IMAGE_CAPTURE so the capture intent resolves
        // to an app.
        shadowOf(quiz.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        tap(quiz, "Escolher arquivo");
        // The chooser was started for a result; its intent is used to build a real chooser
        // activity.
        ShadowActivity.IntentForResult chooser = shadowOf(quiz).getNextStartedActivityForResult();
        // setup() runs the chooser through create, start and resume.
        ActivityController<ActionOpenDocumentActivity> chooserScreen = Robolectric.buildActivity(ActionOpenDocumentActivity.class, chooser.intent).setup();
        ActionOpenDocumentActivity upload = chooserScreen.get();
        click(upload.findViewById(R.id.camera_icon));
        // The capture intent is only recorded; no camera runs, so the test writes the picture
        // itself below.
        ShadowActivity.IntentForResult shot = shadowOf(upload).getNextStartedActivityForResult();
        // recreate() rebuilds the chooser from its saved state, so the new instance must still
        // know the file it asked the camera to fill.
        if (recreated) upload = chooserScreen.recreate().get();
        // The chooser has already created its target file in the pictures folder; the first listed
        // file is taken as that target.
        File[] pictures = upload.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        // A few bytes are written so the file is not empty when the chooser reads it.
        Files.write(pictures[0].toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // RESULT_OK with null data is what a camera that wrote to the given output file returns.
        shadowOf(upload).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertTrue(upload.isFinishing());
        // The chooser's result goes back to the quiz under the chooser's request intent.
        shadowOf(quiz).receiveResult(chooser.intent, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        // Clears the started-activity records so these launches don't show up in later lookups.
        shadowOf(quiz.getApplication()).clearNextStartedActivities();
        // After a short settle, the file question must show the attached file's name.
        Host.settle(100);
        assertTrue(shows(quiz, pictures[0].getName()));
    }
}
