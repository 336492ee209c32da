package ru.dranetra.development.einsteinsriddle;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: follows the app from screen to screen as Android would. */
final class Screens {
    private Screens() {}

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity with a copy of the intent, parcelled as Android delivers it. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, delivered(intent)).setup().get();
        idle();
        return activity;
    }

    static MainActivity main() {
        return start(MainActivity.class, new Intent());
    }

    /** Waits up to a minute for the activity, or a thread of its, to start another one. */
    static Intent nextStarted(Activity from) {
        long end = System.currentTimeMillis() + 60_000;
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) == null
                && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertNotNull("no activity started", next);
        return next;
    }

    /** Starts the activity that the given one asked for. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = nextStarted(from);
        if (!next.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("started " + next.getComponent().getClassName());
        return start(type, next);
    }

    /** Hands the result of `to`, started by `request`, back to `from`. */
    static void result(Activity from, Intent request, Activity to) {
        Intent data = shadowOf(to).getResultIntent();
        shadowOf(from).receiveResult(request, shadowOf(to).getResultCode(), data == null ? null : delivered(data));
        idle();
    }

    /** Clicks the view of the activity that shows this text, or has this tag. */
    static void click(Activity activity, String textOrTag) {
        View view = find(activity.getWindow().getDecorView(), textOrTag);
        assertNotNull("no view " + textOrTag, view);
        view.performClick();
        idle();
    }

    static View find(View root, String textOrTag) {
        return find(root, view -> textOrTag.equals(view.getTag())
                || view instanceof TextView && textOrTag.contentEquals(((TextView) view).getText()));
    }

    static <T extends View> T first(View root, Class<T> type) {
        return type.cast(find(root, type::isInstance));
    }

    /** The first view of the tree, depth first, that matches. */
    static View find(View root, Predicate<View> match) {
        if (match.test(root))
            return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(Screens.class.getClassLoader());
        return copy;
    }

    /** Presses a button of the dialog shown last. */
    static void answer(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }
}
