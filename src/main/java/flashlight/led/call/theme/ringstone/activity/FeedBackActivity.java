/*
 * Single-form feedback screen. The user types content and an optional contact, while watchers
 * strip emoji as they are typed and restyle the submit button depending on whether content is
 * empty. On submit, validateInput checks the text. SubmitTask then disables the button and shows
 * the spinner, builds a JSON body with content, contact, package name and uid, and posts it
 * through FeedbackSubmitter. On success it records the sent text in lastContent, shows a toast and
 * closes. On failure it re-enables the form and shows an error toast.
 */
package flashlight.led.call.theme.ringstone.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import flashlight.led.call.theme.ringstone.PermissionResultActivity;
import com.dalnevan.base.net.BaseAsyncTask;
import com.dalnevan.base.util.AppUtil;

import flashlight.led.call.theme.ringstone.R;
import flashlight.led.call.theme.ringstone.feedback.api.FeedbackSubmitter;
import flashlight.led.call.theme.ringstone.util.StatReporter;
import flashlight.led.call.theme.ringstone.util.ToastUtil;

import org.json.JSONObject;

public class FeedBackActivity extends PermissionResultActivity{

    private EditText contentEdit;
    private EditText contactEdit;
    private Button submitButton;
    private ProgressBar progressBar;
    /**
     * Content of the last successful submission, compared in validateInput to refuse sending the
     * same text twice. It starts empty, which can never match, because empty content is rejected
     * earlier.
     */
    private String lastContent = "";
    SubmitTask submitTask;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        StatReporter.reportActivityEnter(getLocalClassName());
        initViews();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.loading);

        ((TextView)findViewById(R.id.toolbar_title)).setText(R.string.title_feedback);
        findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedBackActivity.this.finish();
            }
        });

        contentEdit = ((EditText)findViewById(R.id.feedback_content));
        contactEdit = ((EditText)findViewById(R.id.contact));
        // This watcher reads submitButton, which is assigned further down in this method. That
        // works because no text change happens before initViews returns.
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only the colour and background change here; the button stays clickable, and
                // empty content is caught by validateInput on click.
                if (charSequence.length()>0){
                    submitButton.setTextColor(getResources().getColor(R.color.white));
                    submitButton.setBackgroundResource(R.drawable.shape_feedback_btn_on);
                }else {
                    submitButton.setTextColor(getResources().getColor(R.color.screen_lock_back));
                    submitButton.setBackgroundResource(R.drawable.shape_feedback_btn_un);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // 去除emoji表情
                int curPos = contentEdit.getSelectionStart() - 1;
                // Checks the char just before the cursor and removes it if it is an emoji. For
                // example, with the cursor at 5, index 4 is checked, down to index 0. The delete
                // re-enters this callback, which then tests the new preceding char.
                if (curPos >= 0 && AppUtil.isEmojiCharacter(editable.charAt(curPos))) {
                    contentEdit.getText().delete(curPos, curPos + 1);
                }
            }
        });
        contactEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // 去除emoji表情
                int curPos = contactEdit.getSelectionStart() - 1;
                // The curPos >= 0 guard skips the check when the cursor is at position 0 (curPos
                // -1). It also skips it when the field has no selection (getSelectionStart -1, so
                // curPos -2).
                if (curPos >= 0 && AppUtil.isEmojiCharacter(editable.charAt(curPos))) {
                    contactEdit.getText().delete(curPos, curPos + 1);
                }
            }
        });
        submitButton = (Button)findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The task arguments are content then contact, which submitFeedback reads as
                // strings[0] and strings[1].
                if (validateInput()) {
                    submitTask = new SubmitTask();
                    submitTask.execute(contentEdit.getText().toString(), contactEdit.getText().toString());
                }
            }
        });
    }

    /**
     * 检查输入内容是否合法
     * @return 输入内容是否合法
     */
    private boolean validateInput() {
        // Checks run in order, and the first failure shows a toast and returns false: empty
        // content, then length below one, then content equal to lastContent. The contact field is
        // not checked, so it may be empty.
        String content = contentEdit.getText().toString();
        String contact = contactEdit.getText().toString();

        if (content.isEmpty()) {
            ToastUtil.showToast(R.string.feedback_content);
            return false;
        }

        if (content.length() < 1) {
            ToastUtil.showToast(R.string.feedback_too_short);
            return false;
        }

        // A repeat of the last sent text shows the success message without sending again.
        if (lastContent.equals(content)) {
            ToastUtil.showToast(R.string.feedback_succ);
            return false;
        }

        return true;
    }

    /**
     * doInBackground delegates to submitFeedback. onPreExecute and onPostExecute bracket it by
     * disabling the button and showing the spinner, then undoing both.
     */
    class SubmitTask extends BaseAsyncTask<String, Object, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            return submitFeedback(strings);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            submitButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            submitButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);

            // The Boolean is unboxed here. submitFeedback's paths all return a boolean value,
            // either the submitter's result or false, so it is never null.
            if (isSuccess) {
                lastContent = contentEdit.getText().toString();
                ToastUtil.showToast(R.string.feedback_succ);
                FeedBackActivity.this.finish();
            } else {
                ToastUtil.showToast(R.string.feedback_fail);
            }
        }

        /**
         * 提交反馈到服务器
         * @param strings 需要提交到服务器的信息
         * @return 是否提交成功
         */
        protected Boolean submitFeedback(String... strings) {
            // Any exception while building the JSON or posting, including a missing strings
            // element, is printed and reported as false instead of propagating.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("content", strings[0]);
                jsonObject.put("contact", strings[1]);

                jsonObject.put("packageName", getPackageName());
                jsonObject.put("uid", AppUtil.getUid(getApplicationContext()));
                FeedbackSubmitter feedbackSubmitter = new FeedbackSubmitter();
                return feedbackSubmitter.submit(jsonObject.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }
    }

}
