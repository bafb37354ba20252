/*
 * Shows one inbox message, passed as the Parcelable "Message" argument, and takes over the
 * activity's shared toolbar with a back icon, a title, a delete icon and a hidden drawer. Delete
 * marks the message in the database, blocks the screen for three seconds, then leaves and
 * broadcasts "DELETE_MESSAGE". onDestroyView puts the delete icon, title and drawer back for the
 * inbox.
 */
package com.ralrenia.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrenia.R;
import com.ralrenia.database.DatabaseHelper;
import com.ralrenia.models.InboxModel;

public class MessageViewFragment extends Fragment {
    Toolbar toolbar;
    NavigationDrawerFragment drawerFragment;
    ProgressDialog progress;
    TextView pageTitle;
    ImageView deleteIv;
    InboxModel data;
    private DatabaseHelper db;

    TextView sender, subject, text;

    public MessageViewFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_message_view, container, false);
        // The toolbar and title belong to the activity, not to this view, so the changes made here
        // last until onDestroyView reverses them.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        deleteIv = (ImageView) toolbar.findViewById(R.id.delIv);
        pageTitle = (TextView) getActivity().findViewById(R.id.pageTitle);
        pageTitle.setText(getResources().getString(R.string.message));
        toolbar.setVisibility(View.VISIBLE);
        drawerFragment = (NavigationDrawerFragment)
                getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        // With the drawer hidden, the navigation icon acts as a back button that pops this
        // fragment.
        drawerFragment.hideDrawer();
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setLogo(null);
        toolbar.clearAnimation();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        deleteIv.setVisibility(View.VISIBLE);
        // data is only set when arguments exist; the setText calls below read it.
        Bundle bundle = getArguments();
        if (bundle != null) {
            data = bundle.getParcelable("Message");
        }
        subject = (TextView) rootView.findViewById(R.id.desc);
        sender = (TextView) rootView.findViewById(R.id.title);
        text = (TextView) rootView.findViewById(R.id.text);
        db = new DatabaseHelper(getActivity());

        text.setText(data.getText());
        subject.setText(data.getSubject());
        sender.setText("From:  " + data.getSender());

        deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The database write happens at once, before the progress dialog, so the wait
                // below only delays the UI.
                db.updateMessage(data.getId() + "", "1");
                progress = new ProgressDialog(getActivity());
                progress.setMessage("Loading....");
                progress.setCancelable(false);
                progress.show();
                // The click runs on the main thread, so this Handler is bound there, and
                // handleMessage can touch views and dialogs that the timer thread cannot.
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 0) {
                            progress.dismiss();
                            getActivity().getSupportFragmentManager().popBackStack();
                            Intent intent = new Intent();
                            intent.setAction("DELETE_MESSAGE");
                            getActivity().sendBroadcast(intent);
                        }
                        super.handleMessage(msg);
                    }
                };
                // Sleeps 3000 ms and then posts message 0; an interruption is ignored and the
                // message is still sent.
                Thread deleteTimer = new Thread() {
                    public void run() {
                        try {
                            sleep(3000);
                        } catch (Exception e) {
                        }
                        handler.sendEmptyMessage(0);
                    }
                };
                deleteTimer.start();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The toolbar stays visible and only the delete icon, title and drawer are restored.
        deleteIv.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
        pageTitle.setText(getResources().getString(R.string.drawer_inbox));
        drawerFragment.showDrawer();
    }
}
