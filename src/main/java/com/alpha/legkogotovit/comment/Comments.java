/*
 * Fetches a recipe's comments from the server a page at a time, turns each JSON object into a
 * CommentItem, gets a view for it from CommentsAdapter and appends it to a LinearLayout, then
 * wires the load-more, add, reply, spam and show-parent buttons. Control runs from init() through
 * buildTemplate, which looks up the views, and buildInterface, which picks what to show and may
 * start the first fetch. buildComments then makes an async GET and hands the parsed array to
 * parseComments. The paging fields and charCount are shared by the callbacks. rootView must be set
 * before init(), because every later step reads the views found there.
 */
package com.alpha.legkogotovit.comment;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.connection.InternetConnection;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.items.ActionItem;
import com.alpha.legkogotovit.items.CommentItem;
import com.alpha.legkogotovit.items.ParsedRecipe;
import com.alpha.legkogotovit.recipe.Recipes;
import com.alpha.legkogotovit.tools.Debug;
import com.alpha.legkogotovit.tools.QuickAction;
import com.alpha.legkogotovit.tools.ServerResponseCodes;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comments {
    /**
     * Comment Column
     */
	
	private static final String COMMENT_COLUMN_USER_NAME = "name";
    /**
     * JSON keys read from every comment object in parseComments and getAnswer; getString and
     * getInt throw JSONException when a key is missing, which aborts the whole page.
     */
    private static final String COMMENT_COLUMN_ANSWER_USER_NAME = "answer_name";
    
    private static final String COMMENT_COLUMN_COMMENT = "text";
    private static final String COMMENT_COLUMN_COMMENT_DATE = "tdate";
   
    /**
     * Both flags are read with getInt, so the server must send them as numbers.
     */
    private static final String COMMENT_COLUMN_FLAG_IS_ANSWER = "isAnswer";
    private static final String COMMENT_COLUMN_FLAG_IS_SPAM = "isSpam";
    
    /**
     * Supplies the recipe id used in every request, the total comment count and the offline flag.
     */
    private ParsedRecipe recipe;
    
    private LinearLayout commentsList;
    private RelativeLayout buttonLoadMoreComments;
    private RelativeLayout buttonAddComment;
    private TextView textViewLoadMore;
    private TextView textViewNoComments;

    /**
     * Total number of comments, taken from the recipe in buildInterface; parseComments compares
     * commentsFrom against it to decide whether more pages remain.
     */
    private int commentsCnt = 0;
    /**
     * Offset of the next page, equal to the number of comments already appended; parseComments
     * advances it by each page's size.
     */
    private int commentsFrom = 0;
    /**
     * Sent unchanged as the second paging parameter of every request; after a first page of 5, the
     * next request asks for commentsFrom=5 and commentsTo=5.
     */
    private int commentsTo = 5; 

    /**
     * Kept as a field so the form's TextWatcher and the submit listener share one value; it always
     * reflects the most recently opened form.
     */
    private int charCount = 0;
    /**
     * True while more pages can be fetched; the load-more listener ignores taps once parseComments
     * sets it false.
     */
    private boolean loadCommentsState = true;
    
    private View rootView;
    private Context context;
    private BaseFuncExtended bf;
    private CommentsAdapter commAdapter;
    
    private AsyncHttpClient client = new InternetConnection().getInstance();
    /**
     * Interprets the code, action and message fields of add-comment and spam-vote responses.
     */
    private ServerResponseCodes SRC;
    private String TAG = "Comments";
    
    /**
     * Takes the root view directly, so init() can be called right away.
     */
    public Comments(Context ctx, View root, BaseFuncExtended opt, ParsedRecipe data){
        bf = opt;
        context = ctx;
        rootView = root;
        recipe = data;
        SRC = new ServerResponseCodes(bf);
    }
    
    /**
     * Leaves rootView null, so setTemplate must be called before init(); otherwise buildTemplate
     * fails on the first findViewById.
     */
    public Comments(Context ctx, ParsedRecipe data, BaseFuncExtended opt){
        bf = opt;
        context = ctx;
        recipe = data;
        SRC = new ServerResponseCodes(bf);
    }
    
    public void setTemplate(View root){
        rootView = root;
    } 
    
    /**
     * Resets paging to the first page for the new recipe; commentsCnt and the views already in
     * commentsList stay until buildInterface runs.
     */
    public void setRecipeData(ParsedRecipe data){
        recipe = data;
        commentsFrom = 0;
        commentsTo = 5;
    }
        
    /**
     * buildTemplate must come first because buildInterface uses the view fields it fills.
     */
    public void init(){
        Debug.i(TAG,"INIT...");
        buildTemplate();
        buildInterface();;
    }
    
    /**
     * textViewLoadMore exists only after init(); the string concatenation turns a null argument
     * into the text "null".
     */
    public void setLoadMoreCommentsButtonText(String s){
        textViewLoadMore.setText(""+s);
    }
    
    
    /**
     * Three cases: an online recipe with comments shows the load-more button; an online recipe
     * with none shows the no-comments text; an offline recipe hides the whole section. Button
     * listeners are bound in every case.
     */
    public void buildInterface(){
        Debug.i(TAG,"buildInterface...");
        
        commentsCnt = recipe.getCommentsCnt();
        
        if((commentsCnt > 0)&&(recipe.checkIsOffline() != true)){
            textViewNoComments.setVisibility(View.GONE);
            textViewLoadMore.setVisibility(View.VISIBLE);
            
            loadCommentsState = true;
            // Starts paging from zero so the first request does not continue from a previously
            // shown recipe.
            commentsFrom = 0;
            buttonLoadMoreComments.setVisibility(View.VISIBLE);
  
            // When the saved state is false, the first page loads at once; otherwise the button
            // label invites a tap, and the load-more listener fetches that page.
            if(bf.getCommentsState() == false){
                initCommentsData();
            }else{
                textViewLoadMore.setText("Отобразить комментарии");
                textViewLoadMore.setVisibility(View.VISIBLE);
            }
        }else if((commentsCnt == 0)&&(recipe.checkIsOffline() != true)){
            textViewLoadMore.setVisibility(View.GONE);
            textViewNoComments.setVisibility(View.VISIBLE);
        }else{
            hideComments();
        }    
        bindIntefaceButtons();
    }
    
    /**
     * Uses the current commentsFrom, which buildInterface has just reset, so this always asks for
     * the first page.
     */
    private void initCommentsData(){
        //=== Request the first page of comments
        String page = "http://www.cooking-app.example/get/api_v2/api.php?action=getComments&pid="+recipe.getRecipeId()+"&commentsFrom="+commentsFrom+"&commentsTo="+commentsTo+bf.getAppVersionInParam();
        buildComments(page);
    }
    
    
    private void buildTemplate(){
        commentsList = (LinearLayout) rootView.findViewById(R.id.commentsList);
        buttonLoadMoreComments = (RelativeLayout) rootView.findViewById(R.id.loadMoreComments);
        buttonAddComment = (RelativeLayout) rootView.findViewById(R.id.addComment);
        // Looked up inside the load-more button rather than in the whole root view.
        textViewLoadMore = (TextView)buttonLoadMoreComments.findViewById(R.id.loadMoreText);
        textViewNoComments = (TextView)rootView.findViewById(R.id.noComments);
    }
    
    /**
     * Parses the comments array under Recipes.RECIPE_JSON_COLUMN_COMMENTS and passes it to
     * parseComments, which hides the loading dialog itself. Only parse errors and network failures
     * hide it here. checkResponse reuses this path to fetch a newly added comment.
     */
    private void buildComments(String page) {
        Debug.i(TAG,"buildComments ===>"+page);
        client.get(page, new AsyncHttpResponseHandler(){
           public void onSuccess(final String responce){
              Debug.i(TAG,"buildCommentsResponse ===>"+responce); 
                try{
                    if(!responce.equals(null)){
                        JSONObject json = new JSONObject(responce);
                        JSONArray data= json.getJSONArray(Recipes.RECIPE_JSON_COLUMN_COMMENTS);
                        parseComments(data);
                    }else{
                        Debug.e(TAG, "COMMENTS IS NULL");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    if(bf != null) bf.hideLoadingDialog();
                }
           }
          
           public void onFailure(Throwable e, String response){
               e.printStackTrace();
               bf.say("Идет загрузка, подождите");
               bf.hideLoadingDialog();
           }
        });
    }
    
    
    /**
     * A malformed item throws before commentsFrom is advanced, so that page adds no views and the
     * next load-more repeats the same offset.
     */
    private void parseComments(JSONArray data){
        
        int count = data.length();
        CommentItem[] comments = new CommentItem[count];
        CommentItem commentItem;
        
        try{
            for(int i = 0;i < count;i++){
                JSONObject item = data.getJSONObject(i);
                
                commentItem = new CommentItem(
                      item.getInt(Recipes.RECIPE_COLUMN_RECIPE_ID)
                    , item.getString(COMMENT_COLUMN_COMMENT_DATE)
                    , item.getString(COMMENT_COLUMN_USER_NAME)
                    , item.getString(COMMENT_COLUMN_COMMENT)
                    , item.getInt(COMMENT_COLUMN_FLAG_IS_SPAM)
                    , item.getString(COMMENT_COLUMN_ANSWER_USER_NAME)
                    , item.getInt(COMMENT_COLUMN_FLAG_IS_ANSWER)
                						, item.getInt("rating")
                );
                
                comments[i] = commentItem;
            }
            
            // Advanced before the views are built, so the loop below covers exactly the new items:
            // a first page of 5 uses 0..4, and a following page of 3 makes commentsFrom 8 and uses
            // 5..7.
            commentsFrom = commentsFrom + count;
            
            final LinearLayout commentsList = (LinearLayout) rootView.findViewById(R.id.commentsList);         
            // The adapter is created once and later given each new page; getView is called with
            // positions counted from the first comment ever loaded, not from the start of this
            // page.
            if(commAdapter == null) {
                commAdapter = new CommentsAdapter(context, comments);
            } 
            else {
            		commAdapter.setItemList(comments);
            }
            
            View tmpCommentItem;
            for(int i=commentsFrom-count; i<commentsFrom; i++){
                tmpCommentItem = commAdapter.getView(i);
                // Listeners are attached before the view is added, so every appended comment has
                // working buttons.
                tmpCommentItem = bindCommentsButtons(tmpCommentItem);
                
                // Both branches append at the end of commentsList.
                if((commAdapter.getCount()>0)&&(commentsList.getChildCount() > 0))
                    commentsList.addView(tmpCommentItem, commentsList.getChildCount());
                else
                    commentsList.addView(tmpCommentItem);
            }
        
            // With 12 comments and pages of 5, 5 and 2, commentsFrom reaches 12 after the third
            // page; the button is then hidden and further loads stop.
            if(commentsFrom >= commentsCnt){
                Debug.i(TAG," commentsFrom4 "+commentsFrom);
                loadCommentsState = false;
                buttonLoadMoreComments.setVisibility(View.GONE);
            }else{
                buttonLoadMoreComments.setVisibility(View.VISIBLE); 
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        	// Runs whether parsing succeeded or failed, so the dialog opened by load-more never
        	// stays up after a response.
        	if(bf != null)
            	bf.hideLoadingDialog();
    }
        
    /**
     * Used for offline recipes; also hides the heading and divider views that belong to the
     * comments section.
     */
    private void hideComments(){
        commentsList.setVisibility(View.GONE);
        buttonLoadMoreComments.setVisibility(View.GONE);
        buttonAddComment.setVisibility(View.GONE);
        
        TextView tl = (TextView)rootView.findViewById(R.id.textLine3);
        tl.setVisibility(View.GONE);
        
        TextView td = (TextView)rootView.findViewById(R.id.textDelim3);
        td.setVisibility(View.GONE);
    }

    /**
     * s is the prefilled text, such as "name, " for a reply; commentId is -1 for a new comment,
     * otherwise it is sent as isAnswer to mark the reply's parent.
     */
    public void showAddCommentForm(String s, final int commentId){
        
        final Dialog addCommentForm = bf.dialogConstructor(
                  R.layout.form_add_comment
                , "Добавление комментария"
        );
        
        final TextView    userNameText        = (TextView)  addCommentForm.findViewById(R.id.userNameText);
        final TextView    charCounter         = (TextView)  addCommentForm.findViewById(R.id.charCounter);
        final TextView    editNameText        = (TextView)  addCommentForm.findViewById(R.id.editNameText);
        final EditText    userNameField       = (EditText)  addCommentForm.findViewById(R.id.userNameField);
        final EditText    commentField        = (EditText)  addCommentForm.findViewById(R.id.commentField);
        final RatingBar   rating	    			= (RatingBar) addCommentForm.findViewById(R.id.recipeRatingBar);
        
        commentField.setText(s);
        // Counts the prefilled text, so validation sees it before any typing; the counter label
        // only updates on the first change.
        charCount = s.length();
        
        final Button addCommentButton = (Button) addCommentForm.findViewById(R.id.addCommentButton);
        
        // A saved name is shown locked, and the editNameText view is made visible.
        if(bf.checkUserName()){
            userNameField.setText(bf.getUserName());
            userNameField.setEnabled(false);
            editNameText.setVisibility(View.VISIBLE);
        }

        commentField.addTextChangedListener(new TextWatcher(){
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                charCount = s.length();
                charCounter.setText(charCount+"/2000");
                // Only colours the counter red above 2000; the submit listener blocks the send.
                if(charCount > 2000){
                    charCounter.setTextColor(bf.getColor(R.color.red));
                }else{
                    charCounter.setTextColor(bf.getColor(R.color.gray));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {}
            public void afterTextChanged(Editable s) {}
        });

        addCommentButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                
                if(bf != null) bf.hapticVibrate();
                String userName = "";
                
                // A saved name takes priority over whatever the field holds.
                if(bf.checkUserName()){
                    userName = bf.getUserName();
                }else{
                    userName = userNameField.getText()+"";
                }
                
                final int userNameLength = userName.trim().length();
                final String commentText = commentField.getText()+""; 
                
                // Checks run in this order: too long, name missing, comment under 5 characters,
                // name under 2 characters; only the first failure is reported.
                if(charCount > 2000){
                    bf.say("Комментарий слишком длинный");
                }else if(userNameLength == 0){
                    bf.say("Вы не указали ваше имя");
                }else if(charCount < 5){
                    bf.say("Комментарий слишком короткий");
                }else if(userNameLength < 2){
                    bf.say("Указанное имя слишком короткое");
                }else if((userNameLength > 1)&&(charCount > 4)){ 
                    //=== OK! Data correct, we will try to send comment 
                    if(bf != null) bf.showLoadingDialog("Загрузка");
                    
                    // Name and text go through Uri.encode so spaces, commas and non-ASCII
                    // characters survive in the query; the rating is the RatingBar's float value.
                    String page = "http://www.cooking-app.example/get/api_v2/api.php?action=addComment&pid="
                    +recipe.getRecipeId()
                    +"&userName="
                    +Uri.encode(userName)
                    +"&commentText="
                    +Uri.encode(commentText)
                    +"&value="+rating.getRating();
                    
                    // Added only for replies, linking the new comment to its parent.
                    if(commentId != -1) page += "&isAnswer="+commentId;
                    
                    page += bf.getAppVersionInParam();
                    
                    Debug.i("AddComments",page);
                    
                    client.get(page, new AsyncHttpResponseHandler(){
                        public void onSuccess(final String response) {
                            Debug.i("addCommentResponse ===>",""+response);
                            checkResponse(response);
                        }
                        public void onFailure(Throwable error, String response){
                            error.printStackTrace();
                            bf.say("Идет загрузка, подождите");
                            bf.hideLoadingDialog();
                        }
                    });
                    
                    //== Remember the user name for later comments
                    
                    if(!bf.checkUserName()) bf.setUserName(userName);
                    // The form closes as soon as the request is sent, before any reply; the
                    // loading dialog is closed later by checkResponse or onFailure, and a new name
                    // is saved whatever the server answers.
                    addCommentForm.dismiss();
                }
            }
        });
        addCommentForm.show();  
    }
    
    /**
     * When SRC accepts the code, fetches a single comment from offset 0 through buildComments;
     * parseComments then appends it at the end of the list and raises commentsFrom by one.
     */
    private void checkResponse(String response){
        if(response != null){
            try{
                JSONObject recipeData = new JSONObject(response);
                String message = recipeData.getString(ServerResponseCodes.RECPONSE_COLUMN_MESSAGE);
                String code = recipeData.getString(ServerResponseCodes.RECPONSE_COLUMN_CODE);
                String action = recipeData.getString(ServerResponseCodes.RECPONSE_COLUMN_ACTION);
                if(SRC.checkServerCode(code, action, message)){
                    String page = "http://www.cooking-app.example/get/api_v2/api.php?action=getComments&pid="+recipe.getRecipeId()+"&commentsFrom=0&commentsTo=1"+bf.getAppVersionInParam();
                    Debug.i(TAG, "CHECK RESPONSE!");
                    buildComments(page);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // Hides the dialog even for a null or unparsable response; when a fetch was started,
        // parseComments hides it again later.
        if(bf != null) bf.hideLoadingDialog();
    }
    
    /**
     * Fire-and-forget: only a successful response is read, and its result goes to
     * SRC.checkServerCode for handling.
     */
    private void sendCommentVote(String page){
        Debug.i(TAG, "Request setCommentVote===>"+page);
        client.get(page, new AsyncHttpResponseHandler(){
            public void onSuccess(final String response) {
            	Debug.e(TAG, " setCommentVoteResponse =>"+response);
            	if(response != null) {
                	try{
	                	JSONObject data = new JSONObject(response);
	                	String message = data.getString(ServerResponseCodes.RECPONSE_COLUMN_MESSAGE);
	                	String code = data.getString(ServerResponseCodes.RECPONSE_COLUMN_CODE);
	                	String action = data.getString(ServerResponseCodes.RECPONSE_COLUMN_ACTION);
	                	SRC.checkServerCode(code, action, message);
                	}catch(JSONException e) {
                		e.printStackTrace();
                	}
                }
            }
        });
    }

    //=== Find parent comment view
    private int findParentCommentPosition(View v){
        // Compares only direct children of commentsList, returning -1 for any other view.
        int cnt = commentsList.getChildCount();
        for (int k = 0; k < cnt; k++){
            if(commentsList.getChildAt(k).equals(v))
                return(k);
        }
        return -1;
    }
    
    /**
     * The button's content description holds the parent comment's id, or the text "null" when
     * there is none; the button is hidden after one tap, so each parent is fetched once.
     */
    private void showOriginalPost(View v){
        if(bf != null) bf.hapticVibrate();
        if(!v.getContentDescription().equals("null")){ //its mean not a null ;-)   
            getAnswer(bf.String2int(""+v.getContentDescription()), v);
        }
        v.setVisibility(View.GONE);  
        
    }
    
    private void notSpam(View v){
        if(bf != null) bf.hapticVibrate();
        try{
            // v is the show-spam text; two levels up is the comment's root view, which holds the
            // hidden header and text.
            View root = (View) v.getParent().getParent();
            RelativeLayout  commentHeader = (RelativeLayout)root.findViewById(R.id.commentHeader);
            LinearLayout    spamHolder = (LinearLayout)root.findViewById(R.id.isspam);
            TextView        text = (TextView)root.findViewById(R.id.commentText);
            TextView	  			isAnswerButton = (TextView)root.findViewById(R.id.isAnswers);
            
            spamHolder.setVisibility(View.GONE);
            commentHeader.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
            // The answer link is shown again only if its content description carries a parent id.
            if(isAnswerButton.getContentDescription().length()>0) isAnswerButton.setVisibility(View.VISIBLE);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Fetches one comment by id, builds CommentItems with rating 0 and inserts the first one's
     * view at the replying comment's position, so the parent appears directly above it. onFinish
     * hides the dialog after both success and failure.
     */
    private void getAnswer(int id, final View v){
        if(bf != null) bf.showLoadingDialog("Загрузка");
        String page = "http://www.cooking-app.example/get/api_v2/api.php?action=getAnswer&pid="+id+bf.getAppVersionInParam();
        Debug.i(TAG, "getAnswer===>"+page);
        client.get(page, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(final String response) {
                Debug.i(TAG, "getAnswer:"+response);
                try{
                    if(response != null){
                        CommentItem[] newList;
                        JSONObject json = new JSONObject(response);
                        JSONArray data= json.getJSONArray(Recipes.RECIPE_JSON_COLUMN_COMMENTS);
                        int count = data.length();
                        newList = new CommentItem[count];
                        CommentItem commentItem;
                        for(int i = 0;i < count;i++){
                            JSONObject item = data.getJSONObject(i);                       
                            commentItem = new CommentItem(
                                  item.getInt(Recipes.RECIPE_COLUMN_RECIPE_ID)
                                , item.getString(COMMENT_COLUMN_COMMENT_DATE)
                                , item.getString(COMMENT_COLUMN_USER_NAME)
                                , item.getString(COMMENT_COLUMN_COMMENT)
                                , item.getInt(COMMENT_COLUMN_FLAG_IS_SPAM)
                                , item.getString(COMMENT_COLUMN_ANSWER_USER_NAME)
                                , item.getInt(COMMENT_COLUMN_FLAG_IS_ANSWER)
                            		,0
                            );
                            newList[i] = commentItem;
                        }
                        
                        LinearLayout.LayoutParams LP;
                        View root = (View) v.getParent();
                        LP = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, 
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Indents the replying comment (v's parent) 50 px from the left and 2 px
                        // from the top, so it reads as a child of the inserted parent.
                        LP.setMargins(50, 2, 0, 0);
                        root.setLayoutParams(LP);
                        
                        int pos = findParentCommentPosition(root);
                        // When the reply is not a direct child of the list, the parent is inserted
                        // at the top.
                        if(pos == -1) pos = 0;
                        commentsList.addView(new CommentsAdapter(context, newList).getView(0),pos); 
                        commentsList.invalidate();
                    }
                }catch(Exception e){
                    Debug.e("ParseComment: ",""+e.getMessage());
                }
            }
            @Override
            public void onFinish(){
                if(bf != null) bf.hideLoadingDialog();
            }
        });
    }
    
    /**
     * action is the spam icon; two levels up is the comment template, whose view id carries the
     * comment's id. Menu item ids: 0 replies, 1 marks as spam, 2 unmarks.
     */
    private void commentAction(View action){
        if(bf != null) bf.hapticVibrate();
        View template = (View) action.getParent().getParent();
        final int commentId  = template.getId();
        
        final TextView userNameView = (TextView)template.findViewById(R.id.userName);
        final String userName = ""+userNameView.getText();
        
        QuickAction qAction = new QuickAction(context);
        
        qAction.addActionItem(new ActionItem(0,"Ответить",bf.getDrawable(R.drawable.button_replay)));
        // The spam item shown depends on whether the icon's content description equals
        // Recipes.RECIPE_COMMETS_FLAG_SPAM.
        if((action.getContentDescription() != null)&&(action.getContentDescription().equals(Recipes.RECIPE_COMMETS_FLAG_SPAM)))
            qAction.addActionItem(new ActionItem(2,"Пометить как не спам",bf.getDrawable(R.drawable.button_not_spam)));
        else
            qAction.addActionItem(new ActionItem(1,"Пометить как спам",bf.getDrawable(R.drawable.button_spam)));
        qAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener(){
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                if(bf != null) bf.hapticVibrate();

                if(actionId == 0){
                    // Opens the form prefilled with "name, " and the comment id as parent.
                    showAddCommentForm(userName+", ",commentId);
                }else if(actionId == 1){
                    String page = "http://www.cooking-app.example/get/api_v2/api.php?action=commentSpamControl&pid="+commentId+"&isSpam=1"+bf.getAppVersionInParam();	
                    sendCommentVote(page);
                }else if(actionId == 2){
                    String page = "http://www.cooking-app.example/get/api_v2/api.php?action=commentSpamControl&pid="+commentId+"&isSpam=0"+bf.getAppVersionInParam();
                    sendCommentVote(page);
                }
                
            }
        });
        // The popup is anchored at the tapped icon.
        qAction.show(action); 
    }
    
    //=== Bind local interface buttons actions
    private void bindIntefaceButtons(){
        //=== Load more comments
        buttonLoadMoreComments.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Each tap requests the page starting at the current commentsFrom; the loading
                // dialog is hidden by parseComments or onFailure.
                if(loadCommentsState && bf != null){ 
                    textViewLoadMore.setText("Еще");
                    bf.showLoadingDialog("Загрузка...");
                    String page = "http://www.cooking-app.example/get/api_v2/api.php?action=getComments&pid="+recipe.getRecipeId()+"&commentsFrom="+commentsFrom+"&commentsTo="+commentsTo+bf.getAppVersionInParam();
                    buildComments(page);
                }
            } 
        });
        
        buttonAddComment.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(bf != null) bf.hapticVibrate();
                // -1 marks a new top-level comment rather than a reply.
                showAddCommentForm("", -1);
            }
        });
    }
    
    /**
     * Each button is looked up in the comment view and skipped if the layout lacks it; the same
     * view is returned so parseComments can add it directly.
     */
    public View bindCommentsButtons(View view){
        
        if(view != null){
            final ImageView buttonIsSpam = (ImageView) view.findViewById(R.id.commentIsSpam);
            TextView buttonShowSpam = (TextView) view.findViewById(R.id.showSpam);
            
            if(buttonIsSpam != null){
                buttonIsSpam.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View elem) {
                        commentAction(buttonIsSpam);
                    }
                });
            }


            final TextView buttonShowAnswer = (TextView) view.findViewById(R.id.isAnswers);
            if(buttonShowAnswer != null){
                buttonShowAnswer.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Debug.i(TAG,""+buttonShowAnswer.getContentDescription());
                        showOriginalPost(buttonShowAnswer);
                    }
                });
            }
            
            
            if(buttonShowSpam != null){
                buttonShowSpam.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        notSpam(v);
                    }
                });
            } 

        }
        
        return view;
    } 
    
    public void reload(){
        // Does nothing until the first page has created the adapter.
        if(commAdapter != null) commAdapter.reload();
    }   
}
