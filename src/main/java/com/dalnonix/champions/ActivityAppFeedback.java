/*
 * Shows the rating questions for the signed-in customer and sends their star ratings, with one
 * shared message, back to the server. onCreate reads the call_status extra and wires the header
 * and submit button. It then calls loadQuestions, which asks the server for questions of that type
 * sorted by QUEST_ORDER and fills both items and the list adapter. Each row's rating bar writes
 * into its QuestionItem, so items carries the answers, and submitFeedback turns every item into
 * one record and posts them all in a single request. Submitting depends on a successful load
 * first, because onSubmitClick checks that the list has an adapter with rows.
 */
package com.dalnonix.champions;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ActivityDialogs;
import app.core.AppConfig;

public class ActivityAppFeedback extends AppCompatActivity {

    // region Activity Elements
    EditText messageInput;
    ListView listView;
    TextView submitButton;
    TextView commentsText;
    // endregion

    AppConfig session;
    /**
     * Question type taken from the call_status extra. It stays empty when the intent has no
     * extras, and onCreate reports that as an error instead of loading. After a successful submit
     * it also decides whether the screen stays open or closes.
     */
    String callStatus = "";

    /**
     * Set only by a successful question load and null before that. The same array backs the
     * adapter, so rating changes land here and submitFeedback reads them from here.
     */
    QuestionItem[] items;

    // region Screen Loading
    private void loadQuestions() {

        try {

            JSONObject requestData = new JSONObject();
            // Both paging values are sent as -1, where the notification screen sends a real page
            // number and page size.
            requestData.put("PageNo", -1);
            requestData.put("RowCount", -1);

            // Two conditions chained as WHERE then AND: QUEST_CUST must equal the server system id
            // and QUEST_TYPE must equal callStatus.
            JSONArray andConditions = new JSONArray();

            JSONObject condition1 = new JSONObject();
            condition1.put("ConditionRow", "WHERE");
            condition1.put("QueryColumn", "QUEST_CUST");
            condition1.put("SearchTextList", new JSONArray());
            condition1.put("SearchText", session.getServerSysId());
            condition1.put("SearchText1", "");
            condition1.put("ConditionColumn", "=");
            condition1.put("DataType", "STRING");
            andConditions.put(condition1);

            JSONObject condition2 = new JSONObject();
            condition2.put("ConditionRow", "AND");
            condition2.put("QueryColumn", "QUEST_TYPE");
            condition2.put("SearchTextList", new JSONArray());
            condition2.put("SearchText", callStatus);
            condition2.put("SearchText1", "");
            condition2.put("ConditionColumn", "=");
            condition2.put("DataType", "STRING");
            andConditions.put(condition2);

            requestData.put("Search", andConditions);

            JSONArray sortList = new JSONArray();
            JSONObject sort1 = new JSONObject();
            sort1.put("OrderColumn", "QUEST_ORDER");
            sort1.put("OrderType", "ASC");
            sortList.put(sort1);

            requestData.put("OrderBy", sortList);

            String requestUrl = session.getBaseUrl() + session.getPromotionApiPath() + "TbFeedRate/TbFeedRateQuestRead";

            // items and the list adapter are only set inside this listener, once the task reports
            // back.
            HttpRequestTask requestTask = new HttpRequestTask(this, new HttpRequestTask.ResponseListener() {
                @Override
                public void onSuccess(String response) {

                    try {
                        JSONObject resultJson = new JSONObject(response);
                        // A reply with ValidationSuccess false is turned into an exception
                        // carrying its ErrorString, so the catch below shows every kind of failure
                        // the same way.
                        if (resultJson.getBoolean("ValidationSuccess")) {

                            JSONArray myRows = resultJson.getJSONArray("ReturnRows");
                            // The array is replaced on each successful load and sized to the rows
                            // returned. Zero rows gives an empty array, and onSubmitClick then
                            // rejects it through the adapter count.
                            items = new QuestionItem[myRows.length()];

                            for (int i = 0; i < myRows.length(); i++) {

                                JSONObject row = myRows.getJSONObject(i);
                                items[i] = new QuestionItem(
                                        row.getString("QUEST_TEXT"),
                                        row.getString("QUEST_ID"));

                            }

                            // FeedbackAdapter stores this same array in feedbackItems, so ratings
                            // set through its rows change the entries that submitFeedback later
                            // reads.
                            FeedbackAdapter adapter = new FeedbackAdapter(ActivityAppFeedback.this, R.layout.list_customer_feedback, items);
                            listView.setAdapter(adapter);

                        } else {
                            throw new Exception(resultJson.getString("ErrorString"));
                        }
                    } catch (Exception e) {
                        ActivityDialogs.showErrorDialog(ActivityAppFeedback.this, "", e.getMessage());
                    }

                }

                @Override
                public void onError(String error) {
                    ActivityDialogs.showErrorDialog(ActivityAppFeedback.this, "", error);
                }
            }, requestUrl, requestData, HttpRequestTask.defaultRequestType);

            requestTask.execute();

        } catch (Exception e) {
            ActivityDialogs.showErrorDialog(ActivityAppFeedback.this, "Fresh Press Laundry", e.getMessage());
        }

    }

    private void submitFeedback() {

        try {

            JSONObject requestData = new JSONObject();
            JSONArray hdrArray = new JSONArray();
            // One record per question, each with the same customer id and the same free-text
            // message, so the message is repeated on every row. A question never rated still goes
            // out with its initial rate of "0". A rated one sends updateRating's text, for example
            // "4.0".
            for (QuestionItem item : items) {
                JSONObject locHdr = new JSONObject();
                locHdr.put("QUEST_CUST_ID", session.getServerSysId());
                locHdr.put("QUESTID", item.questionId);
                locHdr.put("QUEST_RATE", item.rate);
                locHdr.put("QUEST_MESSAGE", messageInput.getText().toString());
                hdrArray.put(locHdr);
            }

            requestData.put("BindObject", hdrArray);

            String requestUrl = session.getBaseUrl() + session.getPromotionApiPath() + "TbFeedRate/TbFeedRateMultiCreate";

            HttpRequestTask requestTask = new HttpRequestTask(this, new HttpRequestTask.ResponseListener() {
                @Override
                public void onSuccess(String response) {

                    try {
                        JSONObject resultJson = new JSONObject(response);
                        if (resultJson.getBoolean("ValidationSuccess")) {

                            // A call status of G, in any letter case, keeps the screen open and
                            // shows a message. Any other status closes the screen. The button
                            // stays disabled in both cases.
                            if (callStatus.equalsIgnoreCase("G")) {
                                ActivityDialogs.showErrorMessage(ActivityAppFeedback.this, "Fresh Press Laundry", "Successfully posted your feedback.");
                            } else {
                                finish();
                            }

                        } else {
                            throw new Exception(resultJson.getString("ErrorString"));
                        }
                    } catch (Exception e) {
                        // Both failure paths re-enable the button and restore its primary
                        // background so the user can try again.
                        submitButton.setEnabled(true);
                        submitButton.setBackgroundResource(R.drawable.shape_corners_curved_back_primary);
                        ActivityDialogs.showErrorDialog(ActivityAppFeedback.this, "", e.getMessage());
                    }

                }

                @Override
                public void onError(String error) {
                    submitButton.setEnabled(true);
                    submitButton.setBackgroundResource(R.drawable.shape_corners_curved_back_primary);
                    ActivityDialogs.showErrorDialog(ActivityAppFeedback.this, "", error);
                }
            }, requestUrl, requestData, HttpRequestTask.defaultRequestType);

            requestTask.execute();

        } catch (Exception e) {
            ActivityDialogs.showErrorDialog(ActivityAppFeedback.this, "Fresh Press Laundry", e.getMessage());
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_feedback);

        // Keeps the soft keyboard hidden when the screen opens, even though the screen has a text
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        session = AppConfig.getInstance(this);

        // Without extras, callStatus keeps its empty default.
        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            callStatus = extras.getString("call_status");
        }

        try {
            // The views are looked up before setupHeader and setupSubmit, which both use them, and
            // before loadQuestions, whose callback fills listView.
            commentsText = findViewById(R.id.tvComments);
            messageInput = findViewById(R.id.etYourText);
            listView = findViewById(R.id.lvList);
            submitButton = findViewById(R.id.tvSubmit);

            setupHeader();
            setupSubmit();

            // An empty status skips the request and shows "Status not available" through the catch
            // below.
            if (callStatus.length() > 0) {
                loadQuestions();
            } else {
                throw new Exception("Status not available");
            }

        } catch (Exception e) {
            ActivityDialogs.showErrorDialog(ActivityAppFeedback.this, "Fresh Press Laundry", e.getMessage());
        }

    }
    // endregion

    private void setupSubmit() {
        submitButton.setOnClickListener(this::onSubmitClick);
    }

    private void setupHeader() {
        try {
            ImageView backButton = findViewById(R.id.imgBack);
            TextView textView = findViewById(R.id.tvTitle);
            textView.setText(getString(R.string.activity_customer_feedback));
            backButton.setOnClickListener(ActivityAppFeedback.this::onBackClick);
        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(ActivityAppFeedback.this, "Fresh Press Laundry", ex.getMessage());
        }
    }

    //region Event Handling

    private void goBack() {
        finish();
        // Called after finish so the closing animation becomes a slide to the right. The 0 means
        // no enter animation is used for the screen underneath.
        overridePendingTransition(0, R.anim.slide_to_right_full);
    }

    private void onSubmitClick(View view) {

        try {

            // The button is disabled before the checks so a second tap cannot send twice. A local
            // failure here or a failed submit re-enables it; a successful one leaves it disabled.
            submitButton.setEnabled(false);
            submitButton.setBackgroundResource(R.drawable.shape_corners_curved_back_grey);

            // The adapter is only set by a successful loadQuestions, so a null adapter means the
            // questions never loaded.
            if (listView.getAdapter() == null) {
                throw new Exception("No items available to submit.");
            }
            if(listView.getAdapter().getCount() <= 0){
                throw new Exception("No items available to submit");
            }

            submitFeedback();

        } catch (Exception e) {
            submitButton.setEnabled(true);
            submitButton.setBackgroundResource(R.drawable.shape_corners_curved_back_primary);
            ActivityDialogs.showErrorDialog(ActivityAppFeedback.this, "Fresh Press Laundry", e.getMessage());
        }

    }
    private void onBackClick(View view) {
        goBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through goBack so it gets the same slide animation as the header
        // arrow. Returning true stops the default back handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    // endregion

    public class QuestionItem {
        public String text;
        public String questionId;
        /**
         * Kept as text: "0" from the constructor, then whatever updateRating stores. getView
         * parses it with Float.parseFloat, and submitFeedback sends it as it is.
         */
        public String rate;

        public QuestionItem() {

        }

        public QuestionItem(String txt, String questId) {
            text = txt;
            questionId = questId;
            rate = "0";
        }

    }

    /**
     * Inflates rowLayout for each row and binds one QuestionItem to a description and a rating
     * bar. Rows are reused through a holder kept in the row's tag.
     */
    public class FeedbackAdapter extends ArrayAdapter<QuestionItem> {

        int rowLayout;
        Context context;
        QuestionItem[] feedbackItems;

        public FeedbackAdapter(Context context, int resource, QuestionItem[] objects) {
            super(context, resource, objects);
            this.rowLayout = resource;
            this.context = context;
            this.feedbackItems = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            FeedbackHolder holder;

            // A new row gets its holder and rating listener once, and recycled rows keep both. The
            // listener therefore finds its question through the rating bar's tag instead of
            // holding on to one item.
            if (row == null) {

                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(rowLayout, parent, false);
                holder = new FeedbackHolder();

                holder.description = row.findViewById(R.id.tvDesc);
                holder.ratingBar = row.findViewById(R.id.rtBar);
                holder.ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> updateRating(holder, ratingBar, rating, fromUser));
                row.setTag(holder);

            } else {
                holder = (FeedbackHolder) row.getTag();
            }

            QuestionItem item = feedbackItems[position];
            // This tag must be set on every bind, and before the rating, because updateRating casts
            // it to QuestionItem to know which question the change belongs to.
            holder.ratingBar.setTag(item);
            // The stored text is parsed back to a float, so rate must always hold a number.
            holder.ratingBar.setRating(Float.parseFloat(item.rate));

            holder.description.setText(item.text);
            holder.description.setTag(item.questionId);

            return row;

        }

        // Rounds the rating up to whole stars and stores it on the bound question
        private static void updateRating(FeedbackHolder holder, RatingBar ratingBar, float rating, boolean fromUser) {
            // Math.ceil turns a fractional touch into a whole value: 2.5 becomes 3.0. The bar is
            // set to 3.0 and the text "3.0" is stored in rate. fromUser is not checked, so changes
            // made from code take this path too.
            holder.ratingBar.setRating(Float.parseFloat(String.valueOf(Math.ceil(rating))));
            QuestionItem data = (QuestionItem) holder.ratingBar.getTag();
            data.rate = String.valueOf(Math.ceil(rating));
        }

        //region Support Classes
        public class FeedbackHolder {
            RatingBar ratingBar;
            TextView description;
        }

        //endregion

    }


}
