/*
 * Tests the feedback screen, made of a form plus a child list fragment. An empty send shows "Empty
 * Field!" and stores nothing. Sent messages are stored in the user's record oldest first, while
 * the list shows them newest first under a header, each with "No Reply". A second test detaches
 * and reattaches the list and deletes the user record before sending, and expects no crash and no
 * record recreated. send types a message into the field and presses the send button.
 */
package com.rennoto.calculateandearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.FirebaseDatabase;
import com.rennoto.calculateandearn.entity.FeedBack;
import com.rennoto.calculateandearn.entity.UserData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 11: sending feedback and the user's list of it.
 */
public class FeedbackTest extends AppFlow {

    @Test
    public void feedbackIsCheckedSentAndListedAwaitingAReply() {
        Home home = signUp("Asha", "9876543210");
        Fragment feedback = open(home, R.id.nav_feedback);
        View form = feedback.getView();
        // The list is the feedback fragment's first child fragment.
        View list = feedback.getChildFragmentManager().getFragments().get(0).getView();
        assertEquals("No Feedback", text(list, R.id.noFeed));

        click(form.findViewById(R.id.sendFeedback));
        assertEquals("Empty Field!", text(form, R.id.thankyouMessage));
        assertEquals(0, user(uid()).getFeedBack().size());

        send(form, "Love the app");
        send(form, "Add more levels");
        assertEquals("Thank you for your valuable feedback!", text(form, R.id.thankyouMessage));
        assertEquals("", text(form, R.id.feedbackMessage));
        List<FeedBack> stored = user(uid()).getFeedBack();
        assertEquals("Add more levels", stored.get(1).getMessage());
        // The header row comes first, then the newest message: "Add more levels" is at stored
        // index 1 but is listed above "Love the app".
        assertEquals(Arrays.asList("Feedback|Reply", "Add more levels|No Reply", "Love the app|No Reply"),
                RedeemTest.rows(list, R.id.tableFeedBack));
        assertEquals(View.GONE, list.findViewById(R.id.noFeed).getVisibility());
    }

    @Test
    public void aRecreatedListAndAMissingRecordCrashNothing() {
        Home home = signUp("Asha", "9876543210");
        Fragment feedback = open(home, R.id.nav_feedback);
        Fragment list = feedback.getChildFragmentManager().getFragments().get(0);
        // Detach then attach rebuilds the list's view, so any listener it holds must survive being
        // set up twice.
        feedback.getChildFragmentManager().beginTransaction().detach(list).commitNow();
        feedback.getChildFragmentManager().beginTransaction().attach(list).commitNow();
        UserData asha = user(uid());
        // Setting null deletes the record; sending afterwards must not write it back, so
        // user(uid()) stays null.
        FirebaseDatabase.getInstance().getReference("userData").child(uid()).setValue(null);
        idle();
        send(feedback.getView(), "Hello");
        assertNull(user(uid()));

        // With the feedback screen left, a restored record holding one message reads back with
        // that message.
        open(home, R.id.nav_home);
        FeedBack hello = new FeedBack();
        hello.setMessage("Hello");
        asha.setFeedBack(new ArrayList<>(Arrays.asList(hello)));
        save(asha);
        assertEquals("Hello", user(uid()).getFeedBack().get(0).getMessage());
    }

    private static void send(View form, String message) {
        ((TextView) form.findViewById(R.id.feedbackMessage)).setText(message);
        click(form.findViewById(R.id.sendFeedback));
    }
}
