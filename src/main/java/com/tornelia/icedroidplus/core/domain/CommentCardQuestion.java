/*
 * Holds one comment-card question parsed from JSON, along with the user's answer and rating.
 * parseJsonList reads each array element as text and hands it to parseJson, which fills id,
 * number, question and type from fixed keys. answer and rating are not set by either parser; they
 * start empty and are filled from user input.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentCardQuestion {
    public static final String TAG = "CommentCardQuestion";

    public String id;
    public int number;
    public String question;
    public String type;

    //user input
    public String answer = "";
    /**
     * The rating holds a star count as text, such as "3". An empty string means not yet rated, and
     * the rating row shows that as zero stars.
     */
    public String rating = "";

    //Parsers
    /**
     *
     * @param jsonArray - json array
     * @return List<CommentCardQuestion> - list , if any out of it
     */
    public static List<CommentCardQuestion> parseJsonList(String jsonArray){

        List<CommentCardQuestion> commentCardQuestions = new ArrayList<CommentCardQuestion>();

        // A JSONException ends the loop, so questions parsed before the bad element are kept and
        // the rest are dropped. An invalid array gives an empty list.
        try{
            JSONArray questionArray = new JSONArray(jsonArray);
            for(int i = 0; i < questionArray.length(); i++){
                String object = questionArray.getString(i);
                CommentCardQuestion commentCardQuestion = CommentCardQuestion.parseJson(object);
                commentCardQuestions.add(commentCardQuestion);
            }
        }
        catch(JSONException e){
            e.printStackTrace();
        }


        return commentCardQuestions;
    }

    /**
     * Parse out the data based on the json data received
     * @param jsonText - data to parse
     * @return CommentCardQuestion
     */
    public static CommentCardQuestion parseJson(String jsonText){

        CommentCardQuestion commentCardQuestion = new CommentCardQuestion();
        try{
            JSONObject jsonObject = new JSONObject(jsonText);

            String id = jsonObject.getString("QuestionId");
            commentCardQuestion.id = id;

            String number = jsonObject.getString("QuestionNumber");
            // QuestionNumber arrives as a string, e.g. "4" becomes 4. A non-numeric value throws
            // NumberFormatException, which the JSONException catch below does not handle.
            commentCardQuestion.number = Integer.parseInt(number);

            String question = jsonObject.getString("QuestionText");
            commentCardQuestion.question = question;

            String qType = jsonObject.getString("QuestionType");
            commentCardQuestion.type = qType;

        }
        catch (JSONException e){
            // The object is still returned, with the fields read before the missing key set and
            // the others left null or zero.
            e.printStackTrace();
        }

        return commentCardQuestion;
    }
}
