/*
 * Shows the commands of the launching Message's command set as ViewPager pages, one page per
 * group. onCreate walks the set's groups and gives each page a cursor of the commands between one
 * group's _id and the next. Each page's fragment lists command name and text. A tap puts that
 * command into the fragment's message, prepends the device's prefix from databaseHelper, and then
 * either calls the device SIM, dials the SIM followed by the command as DTMF, or reopens this
 * activity with the updated message. databaseHelper must stay open while fragments use it.
 */
package application.salupogsm;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import application.database.DatabaseHelper;

public class PagerCommandListActivity extends FragmentActivity {
    /**
     * The fragments' click handlers reach it through their activity. onDestroy closes it.
     */
    private DatabaseHelper databaseHelper;

    private PagerAdapter pageAdapter = null;
    private ViewPager   pager = null;
    private Bundle extras;
    private Message message;

    /**
     * One page of commands. setCursor must be called before the view is created, because
     * onCreateView hands the cursor straight to the adapter.
     */
    public static class MyFragment extends Fragment {
        private Activity context;
        private Message message;
        private Bundle extras;
        /**
         * Characters accepted in a prefix for DTMF commands: digits, star, hash and the comma used
         * as a dial pause. Only the prefix is checked, not the command text.
         */
        private String dtmfset = "0123456789*#,";

        Cursor list;
        private ListView lv;

        public void setCursor(Cursor c) {
            list = c;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            context = getActivity();
            extras = getActivity().getIntent().getExtras();
            // Each fragment reads the message from the activity's launching intent, so taps change
            // that fragment's message, not the activity's.
            message = extras.getParcelable(Message.EXTRA_MSG_INFO);

            View rootView = inflater.inflate(R.layout.list_layout, container, false);
            LinearLayout HeaderLayout = (LinearLayout)rootView.findViewById(R.id.HeaderLayout);
            lv = (ListView)rootView.findViewById(android.R.id.list);

            HeaderLayout.setVisibility(View.GONE);

            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE );
            lv.setAdapter(new SelectedAdapter(context, R.layout.list_item_1, list,
                                           new String[]{"name", "cmd_text"}, //comando
                                           new int[]{android.R.id.text1, android.R.id.text2}));

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    Intent i;
                    Cursor c = ((Cursor)lv.getAdapter().getItem(position));
                    // Moves the cursor to the tapped row so the column reads below return that
                    // row's values.
                    c.moveToPosition(position);

                    message.command_name = c.getString(c.getColumnIndex("name"));
                    message.command_text = c.getString(c.getColumnIndex("cmd_text"));
                    message.command_type = c.getInt(c.getColumnIndex("cmd_type"));

                    // The cast requires the host to be this activity; it reaches the outer class's
                    // private helper to look up the device's prefix.
                    String prefix = ((PagerCommandListActivity) context).databaseHelper.getPrefix(message.device_name);
                    if (prefix == null) {
                         prefix = "";
                    }

                    // Example: prefix "12" and command text "34" give "1234". command_text is
                    // reloaded from the cursor on every tap, so the prefix is never added twice.
                    message.command_text = prefix + message.command_text;

                    // A CALL command dials only the device SIM; the prefixed command text is not
                    // sent.
                    if (message.command_type == Message.CALL) {
                        String toDial = message.device_sim;
                        i = new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s", Uri.encode(toDial))));
                    } else if (message.command_type == Message.DTMF) {
                        // Example: prefix "12A" fails at 'A', shows the error dialog and returns
                        // before any intent is started.
                        for (int k = 0; k < prefix.length(); k++) {
                            if (!dtmfset.contains(prefix.subSequence(k, k + 1))) {
                                new CustomDialog.Builder(parent.getContext())
                                        .setCancelable(false)
                                        .setTitle("Error")
                                        .setIcon(R.drawable.error)
                                        .setMessage(R.string.message_bad_prefix)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                                return;
                            }
                        }
                        // The comma makes the dialer pause after connecting to the SIM number and
                        // then send the command text as tones.
                        String toDial = message.device_sim + "," + message.command_text;
                        i = new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s", Uri.encode(toDial))));
                    } else {
                        // Any other type, including SMS and GROUP, reopens this activity with the
                        // modified message as its extra.
                        i = new Intent(context.getApplicationContext(), PagerCommandListActivity.class);
                        i.putExtra(Message.EXTRA_MSG_INFO, message);
                    }

                    startActivity(i);
                }
            });

            return rootView;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pager_list_layout);

        extras = this.getIntent().getExtras();
        message = extras.getParcelable(Message.EXTRA_MSG_INFO);

        pageAdapter = new PagerAdapter(getSupportFragmentManager());

        databaseHelper = new DatabaseHelper(this);

        // Group rows are read in cursor order, and each group's _id serves as the lower bound for
        // its commands.
        Cursor groups = databaseHelper.getAllGroups(message.command_set);

        groups.moveToFirst();
        int id1 = groups.getInt(groups.getColumnIndex("_id"));
        String name = groups.getString(groups.getColumnIndex("name"));

        int id2;
        // A page is added only once the next group's _id is known. Example: group ids 5, 9, 12
        // give pages (5,9) and (9,12) here, and (12,0) after the loop.
        while (groups.moveToNext())  {
             id2 = groups.getInt(groups.getColumnIndex("_id"));

             MyFragment f= new MyFragment();
             f.setCursor(databaseHelper.getCommandSubset(message.command_set, id1,id2));
             pageAdapter.addItem(f, name);

             id1 = id2;
             name = groups.getString(groups.getColumnIndex("name"));
        }
        groups.close();

        MyFragment f = new MyFragment();
        // The last group has no following id, so it gets 0 as the upper bound.
        f.setCursor(databaseHelper.getCommandSubset(message.command_set, id1, 0));
        pageAdapter.addItem(f, name);

        TextView HeaderText = (TextView) findViewById(R.id.header);
        HeaderText.setText(message.device_name);

        pager = (ViewPager) findViewById(R.id.viewpager);
        // Count minus one lets every page stay built while the user swipes; with three pages the
        // limit is 2.
        pager.setOffscreenPageLimit(pageAdapter.getCount() - 1);
        pager.setAdapter(pageAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the helper that the fragments' cursors and prefix lookups depend on.
        if (databaseHelper != null)
            databaseHelper.close();
    }
}
