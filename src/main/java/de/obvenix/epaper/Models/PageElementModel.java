/*
 * Builds a page element from server JSON, with its millimetre geometry, image size, article texts
 * and nested child elements. The JSON constructor reads the element's own fields and then calls
 * getChildElements on the childelements array. That method builds a model per child and puts it
 * into the article list or the media list by articleID. compareTo orders elements by page number
 * and, within one page, by weight.
 */
package de.obvenix.epaper.Models;

import android.util.Log;

import de.obvenix.epaper.util.AppConfig;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageElementModel implements Comparable<PageElementModel> {
    public String elementimage;
    public Integer pe_id;
    public Double mmHeight;
    public Double mmWidth;
    public Double mmXBeg;
    public Double mmYBeg;
    public Double weight;
    public Integer pagenr;
    public Integer issueid;
    public Boolean isAD;
    public String opttext;
    public String adTYPE;
    public LinkedList<PageElementModel> childElementsMedia=new LinkedList<>();
    public LinkedList<PageElementModel> childElementsArtikel=new LinkedList<>();

    public Integer articleID;
    public String articlelargeteaser;
    public String articleteaser;
    public String articletitle;
    public String articlesubtitle;
    public String articletext;
    public String rawtext;
    public String editionpart;
    public String section;
    public String editor;
    public Double elementimagesizeWidth;
    public Double elementimagesizeHeight;
    public String pubdate;
    public String issueName;
    public Boolean istfavorit;

    /**
     * Used only for CompleteDomainPath, which replaces the server's directory prefix in image
     * paths.
     */
    private AppConfig config = new AppConfig();

    public PageElementModel(){

    }

    /**
     * A missing required key or a wrong type stops parsing at that key. The exception is printed
     * and the remaining fields stay null, so Integer and Double fields may be null. _pubdate and
     * _issueid are taken from the caller, not from JSON, and are passed on to every child.
     */
    public PageElementModel(JSONObject jsonElement,String _pubdate,Integer _issueid) {
        try {

            //element
            elementimage=jsonElement.getString("elementimage");
            if(elementimage!=null){
                // The server's directory prefix is swapped for the public domain base, turning the
                // stored path into a URL on that domain.
                elementimage=elementimage.replace("/srv/www/epaper.media.example/htdocs/dialog",config.CompleteDomainPath);
            }
            pe_id=jsonElement.getInt("id");

            mmHeight=jsonElement.getDouble("mmHeight");
            mmWidth=jsonElement.getDouble("mmWidth");
            mmYBeg=jsonElement.getDouble("mmYBeg");
            mmXBeg=jsonElement.getDouble("mmXBeg");
            weight = jsonElement.getDouble("weight");
            pagenr=jsonElement.getInt("onPageNo");
            isAD=jsonElement.getBoolean("isAD");
            opttext=jsonElement.optString("opttext");
            adTYPE=jsonElement.getString("adTYPE");
            issueid= _issueid;
            issueName="";

            // elementimagesize is split at "x" into width and height, so "640x480" gives width
            // 640.0 and height 480.0. Any other number of parts sets both to 0.0. A non-numeric
            // part throws NumberFormatException out of the constructor, since only JSONException
            // is caught.
            String[]xy=jsonElement.getString("elementimagesize").split("x");
            // This key is optional. When it is absent, articlelargeteaser stays null.
            if(jsonElement.has("articlelargeteaser")) {
                articlelargeteaser = jsonElement.getString("articlelargeteaser");
            }else{
                Log.d("Parser","kein largeteaser");
            }
            if(xy.length==2){
                elementimagesizeHeight = Double.parseDouble(xy[1]);
                elementimagesizeWidth = Double.parseDouble(xy[0]);
            }else{
                elementimagesizeWidth = 0.0;
                elementimagesizeHeight = 0.0;
            }

            //article
            articleID = jsonElement.getInt("articleID");
            mmHeight = jsonElement.getDouble("mmHeight");
            // Paragraph tags are stripped from title and subtitle. Each </p> becomes a space and
            // each <p> is removed, so "<p>A</p><p>B</p>" becomes "A B ". Teaser and body texts
            // keep their markup.
            articletitle=jsonElement.getString("articletitle").replace("</p>"," ").replace("<p>","");
            articlesubtitle=jsonElement.getString("articlesubtitle").replace("</p>"," ").replace("<p>","");
            articleteaser=jsonElement.getString("articleteaser");
            articletext=jsonElement.getString("articletext");
            rawtext=jsonElement.getString("rawtext");
            editionpart=jsonElement.getString("editionpart");
            section=jsonElement.getString("section");
            editor=jsonElement.getString("editor");
            pubdate=_pubdate;

            // pubdate and issueid are already set at this point, so the children built inside
            // getChildElements inherit them.
            getChildElements(jsonElement.getJSONArray("childelements"));


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sorts by page number descending and, on the same page, by weight ascending. Pages 3 and 1
     * come out as 3 then 1, and weight 0.2 precedes 0.5. Unboxing throws NullPointerException if
     * either element lacks pagenr or weight.
     */
    @Override
    public int compareTo(PageElementModel pageElementModel) {
        double otherWeight=pageElementModel.weight;
        double otherPagenr=pageElementModel.pagenr.intValue();
        if(this.pagenr.intValue() == otherPagenr){
            if(this.weight>otherWeight){
                return 1;
            }else if(this.weight<otherWeight){
                return -1;
            }else {
                return 0;
            }
        }else if(this.pagenr.intValue() < otherPagenr){
            return 1;
        }else if(this.pagenr.intValue() > otherPagenr){
            return -1;
        }else{
            return 0;
        }

    }

    /**
     * Each child is first built through the JSON constructor, which also parses that child's own
     * children, and then most of its fields are read again from the same object. Its weight, isAD,
     * adTYPE, issueid and pubdate come only from the constructor. An exception on any child ends
     * the loop, so later children are skipped while earlier ones stay in the lists.
     */
    private void getChildElements(JSONArray jsonArrChilds){

        try {
            for( int i=0;i<jsonArrChilds.length();i++ ) {

                JSONObject jsonObject = jsonArrChilds.getJSONObject(i);
                PageElementModel ell = new PageElementModel( jsonObject,pubdate,issueid );

                ell.elementimage = jsonObject.getString( "elementimage" );
                if ( ell.elementimage != null ) {
                    ell.elementimage = ell.elementimage.replace( "/srv/www/epaper.media.example/htdocs/dialog",config.CompleteDomainPath );
                }
                ell.pe_id = jsonObject.getInt( "id" );
                ell.mmHeight = jsonObject.getDouble( "mmHeight" );
                ell.mmWidth = jsonObject.getDouble( "mmWidth" );
                ell.mmYBeg = jsonObject.getDouble( "mmYBeg" );
                ell.mmXBeg = jsonObject.getDouble( "mmXBeg" );

                ell.articleID = jsonObject.getInt( "articleID" );
                ell.pagenr = jsonObject.getInt( "onPageNo" );
                ell.opttext = jsonObject.optString( "opttext" );
                ell.mmHeight = jsonObject.getDouble( "mmHeight" );

                String[] xy = jsonObject.getString( "elementimagesize" ).split( "x" );
                if ( xy.length == 2 ) {
                    ell.elementimagesizeWidth = Double.parseDouble( xy[0] );
                    ell.elementimagesizeHeight = Double.parseDouble( xy[1] );
                } else {
                    ell.elementimagesizeWidth = 0.0;
                    ell.elementimagesizeHeight = 0.0;
                }

                //article

                ell.articletitle = jsonObject.getString( "articletitle" ).replace( "</p>", " " ).replace( "<p>",
                        "" );
                ell.articlesubtitle = jsonObject.getString( "articlesubtitle" ).replace( "</p>", " " ).replace( "<p>",
                        "" );
                ell.articleteaser = jsonObject.getString( "articleteaser" );
                if(jsonObject.has( "articlelargeteaser" )) {
                    ell.articlelargeteaser = jsonObject.getString( "articlelargeteaser" );
                }else{
                    Log.d("Parser","kein largeteaser");
                }
                ell.articletext = jsonObject.getString( "articletext" );
                ell.rawtext = jsonObject.getString( "rawtext" );
                ell.editionpart = jsonObject.getString( "editionpart" );
                ell.section = jsonObject.getString( "section" );
                ell.editor = jsonObject.getString( "editor" );



                //Media Elements oder Artikel?
                if ( ell.articleID > 0 ) {
                    // An articleID of 0 or below puts the child into the media list instead.
                    childElementsArtikel.add( ell );
                } else {
                    childElementsMedia.add(ell);
                }

                // nested children are collected into this element's lists as well
                getChildElements( jsonObject.getJSONArray("childelements"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



}
