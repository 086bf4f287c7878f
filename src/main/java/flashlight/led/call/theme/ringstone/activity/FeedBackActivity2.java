/*
 * Feedback screen laid out as a scripted chat in a RecyclerView. items holds the rows, each
 * FeedbackItem's viewType picks one of five layouts, and the list only grows. It starts with one
 * question row (type 1). Answering no or yes adds an echo of the choice (type 2), then 200 ms
 * later adds a link row (type 4, item.type 1) or an input form (type 3). Submitting the form
 * echoes what was entered, sends any non-empty input through FeedbackSubmitTask, and 200 ms later
 * adds a link row (item.type 0). Input and link rows show a TypingAnimator for 2 s before their
 * text appears, and a closing row (type 5) plus the grey overlay follow.
 */
package flashlight.led.call.theme.ringstone.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flashlight.led.call.theme.ringstone.PermissionResultActivity;
import com.dalnevan.base.net.BaseAsyncTask;
import com.dalnevan.base.util.AppUtil;

import flashlight.led.call.theme.ringstone.R;
import flashlight.led.call.theme.ringstone.feedback.api.FeedbackSubmitter;
import flashlight.led.call.theme.ringstone.util.StatReporter;
import flashlight.led.call.theme.ringstone.views.TypingAnimator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FeedBackActivity2 extends PermissionResultActivity {

    private RecyclerView recyclerView;
    private Context context;
    /**
     * Single source for the adapter: position, view type and count all read this list, so every
     * add must be followed by a notify call on adapter.
     */
    private List<FeedbackItem> items = new ArrayList<>();
    /**
     * Kept in a field because holder click handlers and delayed runnables call notify methods on
     * it.
     */
    FeedAdapter adapter;
    /**
     * Overlay made visible when the closing row is added; nothing here hides it again.
     */
    private View greyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback2);
        context = this;
        initViews();
        initToolbar();
        StatReporter.reportEvent("feedback");
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // Seeds the chat with the opening question (viewType 1) before the adapter is attached, so
        // the first layout pass shows it.
        FeedbackItem item = new FeedbackItem();
        item.viewType = 1;
        item.text = getString(R.string.feedback_content1);
        items.add(item);
        greyView = findView(R.id.feedback_grey_view);
        recyclerView = findView(R.id.feedback_recycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FeedAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void initToolbar() {
        findView(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedBackActivity2.this.finish();
            }
        });
    }

    /**
     * Overrides only doInBackground, so the chat neither waits for nor displays the server's
     * answer.
     */
    class FeedbackSubmitTask extends BaseAsyncTask<String, Object, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            return submitFeedback(strings);
        }

        /**
         * 提交反馈到服务器
         *
         * @param strings 需要提交到服务器的信息
         * @return 是否提交成功
         */
        protected Boolean submitFeedback(String... strings) {
            // Builds content, contact, package name and uid into JSON. Any exception, such as a
            // missing strings element, is printed and becomes false.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("content", strings[0]);
                jsonObject.put("contact", strings[1]);
                jsonObject.put("packageName", getPackageName());
                // context is the activity set in onCreate, which runs before any submit click can
                // start this task.
                jsonObject.put("uid", AppUtil.getUid(context));
                FeedbackSubmitter feedbackSubmitter = new FeedbackSubmitter();
                return feedbackSubmitter.submit(jsonObject.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }
    }

    class FeedAdapter extends RecyclerView.Adapter {


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Maps viewType 1 to ChoiceViewHolder, 2 and 5 to TextViewHolder with different
            // layouts, 3 to InputViewHolder and 4 to LinkViewHolder. Any other type returns null,
            // so items must carry only these five.
            RecyclerView.ViewHolder holder = null;
            View view;
            if (viewType == 1) {
                view = LayoutInflater.from(context).inflate(R.layout.item_feedback_type1, parent, false);
                holder = new ChoiceViewHolder(view);
            } else if (viewType == 2) {
                view = LayoutInflater.from(context).inflate(R.layout.item_feedback_type2, parent, false);
                holder = new TextViewHolder(view);
            } else if (viewType == 3) {
                view = LayoutInflater.from(context).inflate(R.layout.item_feedback_type3, parent, false);
                holder = new InputViewHolder(view);
            } else if (viewType == 4) {
                view = LayoutInflater.from(context).inflate(R.layout.item_feedback_type4, parent, false);
                holder = new LinkViewHolder(view);
            } else if (viewType == 5) {
                view = LayoutInflater.from(context).inflate(R.layout.item_feedback_type5, parent, false);
                holder = new TextViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof TextViewHolder) {
                ((TextViewHolder) holder).contentText.setText(items.get(position).text);
            }
            if (holder instanceof InputViewHolder) {
                // Each bind builds a new looping TypingAnimator on answerView with range 0 to 5
                // and duration 1000. After 2000 ms it is stopped, and the reply text and the form
                // frame are put in its place.
                final TypingAnimator loadingAnimator = TypingAnimator.with(((InputViewHolder) holder).answerView)
                        .setRange(0, 5).setLoop(true).setDuration(1000).build();
                ((InputViewHolder) holder).answerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Stops this row's own animator.
                        loadingAnimator.stop();
                        ((InputViewHolder) holder).answerView.setTextSize(14);
                        ((InputViewHolder) holder).answerView.setText(getString(R.string.feedback_content2));
                        ((InputViewHolder) holder).frameLayout.setVisibility(View.VISIBLE);
                    }
                }, 2000);
            }
            if (holder instanceof LinkViewHolder) {
                // Link rows follow the same pattern. At 2000 ms the animator stops and item.type
                // picks the HTML string: 0 gives feedback_content3 (after the form), and any other
                // value gives feedback_content4 (after a no).
                final TypingAnimator loadingAnimator = TypingAnimator.with(((LinkViewHolder) holder).linkView)
                        .setRange(0, 5).setLoop(true).setDuration(1000).build();
                ((LinkViewHolder) holder).linkView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingAnimator.stop();
                        ((LinkViewHolder) holder).linkView.setTextSize(14);
                        if (items.get(position).type == 0) {
                            ((LinkViewHolder) holder).linkView.setText(Html.fromHtml(getString(R.string.feedback_content3)));
                        } else {
                            ((LinkViewHolder) holder).linkView.setText(Html.fromHtml(getString(R.string.feedback_content4)));
                        }
                    }
                }, 2000);
                ((LinkViewHolder) holder).linkView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // At 4000 ms, two seconds after the link text appears, the closing row is
                        // appended and the grey overlay is shown, once however often the link row
                        // is bound.
                        if (items.get(items.size() - 1).viewType == 5) {
                            return;
                        }
                        FeedbackItem item = new FeedbackItem();
                        item.viewType = 5;
                        item.text = getString(R.string.feedback_over);
                        items.add(item);
                        // getItemCount() - 1 is the index of the row just added; with four rows
                        // before the add it is 4. The smooth scroll brings that row into view.
                        adapter.notifyItemInserted(adapter.getItemCount() - 1);
                        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                        greyView.setVisibility(View.VISIBLE);
                    }
                }, 4000);
            }
        }


        @Override
        public int getItemViewType(int position) {
            // The view type is the item's own viewType, so the numbers set on FeedbackItem must
            // match the branches in onCreateViewHolder.
            return items.get(position).viewType;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Used for both the echo rows (type 2) and the closing row (type 5), so both layouts need
         * a TextView with id feedback_content.
         */
        public class TextViewHolder extends RecyclerView.ViewHolder {
            TextView contentText;

            public TextViewHolder(View itemView) {
                super(itemView);
                contentText = (TextView) itemView.findViewById(R.id.feedback_content);

            }
        }

        /**
         * Listeners are attached once per holder in the constructor, not in onBindViewHolder. Each
         * choice hides the answer buttons, adds the echo row, and 200 ms later adds the follow-up
         * row.
         */
        public class ChoiceViewHolder extends RecyclerView.ViewHolder {
            TextView yesView;
            TextView noView;
            LinearLayout answersLayout;

            public ChoiceViewHolder(View itemView) {
                super(itemView);
                yesView = (TextView) itemView.findViewById(R.id.feedback_yes);
                noView = (TextView) itemView.findViewById(R.id.feedback_no);
                answersLayout = (LinearLayout) itemView.findViewById(R.id.feedback_answers);
                noView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        answersLayout.setVisibility(View.GONE);
                        FeedbackItem item = new FeedbackItem();
                        item.viewType = 2;
                        item.text = getString(R.string.no);
                        items.add(item);
                        // This redraws the list with the echo row in place. The follow-up row is
                        // announced separately with notifyItemInserted when it is added.
                        adapter.notifyDataSetChanged();
                        noView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                FeedbackItem item = new FeedbackItem();
                                item.viewType = 4;
                                item.text = "? ? ?";
                                // type 1 marks the link row reached through "no", which makes
                                // onBindViewHolder show feedback_content4.
                                item.type = 1;
                                items.add(item);
                                adapter.notifyItemInserted(adapter.getItemCount() - 1);
                            }
                        }, 200);
                    }
                });
                yesView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        answersLayout.setVisibility(View.GONE);
                        FeedbackItem item = new FeedbackItem();
                        item.viewType = 2;
                        item.text = getString(R.string.yes);
                        items.add(item);
                        adapter.notifyDataSetChanged();
                        yesView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                FeedbackItem item = new FeedbackItem();
                                item.viewType = 3;
                                item.text = "? ? ?";
                                items.add(item);
                                adapter.notifyItemInserted(adapter.getItemCount() - 1);
                            }
                        }, 200);
                    }
                });
            }
        }

        public class InputViewHolder extends RecyclerView.ViewHolder {
            private EditText contentEdit;
            private EditText emailEdit;
            private TextView submitView;
            private TextView contentTextView;
            private TextView emailTextView;
            private RelativeLayout echoLayout;
            private LinearLayout inputLayout;
            private TextView answerView;
            private FrameLayout frameLayout;

            public InputViewHolder(View itemView) {
                super(itemView);
                contentEdit = (EditText) itemView.findViewById(R.id.feedback_content);
                emailEdit = (EditText) itemView.findViewById(R.id.feedback_email);
                submitView = (TextView) itemView.findViewById(R.id.feedback_submit);
                contentTextView = (TextView) itemView.findViewById(R.id.feedback_content2);
                emailTextView = (TextView) itemView.findViewById(R.id.feedback_email2);
                echoLayout = (RelativeLayout) itemView.findViewById(R.id.feedback_rl);
                inputLayout = (LinearLayout) itemView.findViewById(R.id.feedback_ll);
                answerView = (TextView) itemView.findViewById(R.id.feedback_answer);
                frameLayout = (FrameLayout) itemView.findViewById(R.id.feedback_fl);
                contentEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // The submit control is enabled only while content is non-empty; text in
                        // the email field alone does not enable it.
                        if (charSequence.length()>0){
                            submitView.setEnabled(true);
                        }else {
                            submitView.setEnabled(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });

                submitView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("zzz111",contentEdit.getText().toString());
                        // Swaps the form for an echo of what was entered. The echo frame is hidden
                        // when both fields are empty; otherwise only an empty field's own echo
                        // line is hidden.
                        inputLayout.setVisibility(View.GONE);
                        echoLayout.setVisibility(View.VISIBLE);
                        String content = contentEdit.getText().toString();
                        String email=emailEdit.getText().toString();
                        Log.e("zzz1122",content);
                        if(TextUtils.isEmpty(content) && TextUtils.isEmpty(email)){
                            frameLayout.setVisibility(View.GONE);
                        }else{
                            contentTextView.setText(content);
                            emailTextView.setText(email);
                            if(TextUtils.isEmpty(content)){
                                contentTextView.setVisibility(View.GONE);
                            }
                            if(TextUtils.isEmpty(email)){
                                emailTextView.setVisibility(View.GONE);
                            }
                            // Reached only when at least one field has text. The arguments are
                            // content then email, read by submitFeedback as strings[0] and
                            // strings[1].
                            new FeedbackSubmitTask().execute(content,email);
                        }
                        // Whether or not anything was sent, a link row with the default type 0
                        // follows 200 ms later.
                        submitView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                FeedbackItem item = new FeedbackItem();
                                item.viewType = 4;
                                item.text = "? ? ?";
                                items.add(item);
                                adapter.notifyItemInserted(adapter.getItemCount() - 1);
                            }
                        }, 200);

                    }
                });

            }
        }

        public class LinkViewHolder extends RecyclerView.ViewHolder {
            TextView linkView;

            public LinkViewHolder(View itemView) {
                super(itemView);
                linkView = (TextView) itemView.findViewById(R.id.feedback_content);
                // The tap opens the intent built by AppUtil.getUrlIntent, started through the
                // enclosing activity.
                linkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(AppUtil.getUrlIntent(context, "https://page.example/app-community/"));
                    }
                });
            }
        }

    }

    /**
     * One chat row. viewType picks the layout (1 to 5), text is displayed only by types 2 and 5,
     * and type is read only by link rows, where 0 and 1 choose the message.
     */
    class FeedbackItem {

        public int viewType;

        public String text;

        public int type;
    }
}
