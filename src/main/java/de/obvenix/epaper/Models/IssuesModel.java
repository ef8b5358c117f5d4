/*
 * Holds one issue's metadata, built either empty with defaults or from a server JSON object. Its
 * helpers turn the pubdate string into a Date, a day.month.year string or a shortened name. Both
 * date helpers parse pubdate with the pattern yyyy-MM-dd HH:mm:ss. The page, section and element
 * lists start empty here.
 */
package de.obvenix.epaper.Models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class IssuesModel {

    public int id;
    public String pubdate;
    public int height;
    public String name;
    public int width;
    public LinkedList<IssuePagesModel> pages;
    public LinkedList<SectionModel> sections;
    public String imagepath;
    public Boolean pdfsload;
    public Boolean elementsload;
    public Boolean isAD;
    public LinkedList<PageNoSectionsModel> elementsPageNo;
    public Boolean paywall;
    public String valid;
    public int isBeilage;
    public String beilagen;
    public Integer sort;

    /**
     * The defaults leave valid, beilagen and sort null and isBeilage at 0, unlike the JSON
     * constructor, which falls back to -1 for isBeilage.
     */
    public IssuesModel() {
        id=0;
        pubdate="";
        height=0;
        name="";
        width=0;
        pages=new LinkedList<>();
        sections = new LinkedList<>();
        isAD = false;
        imagepath = "";
        pdfsload=false;
        elementsload=false;
        elementsPageNo=new LinkedList<>();
        paywall=false;
    }

    /**
     * The five required keys pubdate, id, height, name and width are read first. If one is missing
     * or mistyped, the JSONException is only printed and every field after it keeps Java's
     * default, so pages and sections can be null.
     */
    public IssuesModel(JSONObject jsonIssue){

        try {

            pubdate = jsonIssue.getString("pubdate");
            id = jsonIssue.getInt("id");
            height = jsonIssue.getInt("height");
            name = jsonIssue.getString("name");
            width= jsonIssue.getInt("width");
            pages= new LinkedList<>();
            sections=new LinkedList<>();
            isAD=jsonIssue.optBoolean("isAD",false);
            imagepath = jsonIssue.optString("adimage");
            pdfsload=false;
            elementsload=false;
            valid = jsonIssue.optString("valid");
            isBeilage = jsonIssue.optInt("isBeilage",-1);
            beilagen=jsonIssue.optString("beilagen");
            // paywall is null when the key is absent, which keeps "not sent" apart from an
            // explicit false.
            if(jsonIssue.has("paywall")){
                paywall= jsonIssue.optBoolean("paywall");
            }else{
                paywall=null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Falls back to the current time when pubdate is null or does not match the pattern, so
     * callers always get a Date.
     */
    public Date getPubdate() {

        if(pubdate != null){

            SimpleDateFormat myform = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);

            try {

                return myform.parse(pubdate);

            } catch (ParseException e) {
                e.printStackTrace();

            }

        }


        return new Date();
    }

    /**
     * A value of the form yyyy-MM-dd HH:mm:ss is reparsed and written as dd.MM.yyyy. A null or
     * unparseable pubdate gives an empty string.
     */
    public String getDEFormattedPubDate(){
        if(pubdate != null){

            SimpleDateFormat myform = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
            SimpleDateFormat deform = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);

            try {

                return deform.format(myform.parse(pubdate));

            } catch (ParseException e) {
                e.printStackTrace();

            }

        }
        return "";
    }

    /**
     * Removes the first dash-separated part plus "- " and returns the text before the first
     * underscore, so "X- Y_Z" gives "Y". If no "- " follows the first part, nothing is removed:
     * "A-B_C" gives "A-B", and an empty name gives "".
     */
    public String getRawIssueName(){
        if(name!=null) {
            String[]dashParts=name.split("-");
            if(dashParts.length>0){
                String withoutPrefix=name.replace(dashParts[0]+"- ","");
                String[]underscoreParts=withoutPrefix.split("_");
                if(underscoreParts.length>0){
                    return underscoreParts[0];
                }
            }
        }
        return "";
    }


}
