/*
 * Holds one market series entry: IDs, series and item names, a rating, a price, a visibility
 * value, the exam name and code, and an image URL. The constructor sets all of them, and only some
 * are exposed through getters.
 */
package com.evrovik.data;

public class MarketData {
    String id, insti_id, series_name, name;
    /**
     * The rating, price and visibility are boxed types, so they can be null, and they are null
     * after the empty constructor.
     */
    Double ratings;
    Integer market_price, market_visibility;

    String exam_name, exam_code, image_url;


    public MarketData() {
    }

    public MarketData(String id, String insti_id, String series_name,
                      String name, Double ratings, Integer market_price,
                      Integer market_visibility, String exam_name, String exam_code, String image_url) {
        this.id = id;
        this.insti_id = insti_id;
        this.series_name = series_name;
        this.name = name;
        this.ratings = ratings;
        this.market_price = market_price;
        this.market_visibility = market_visibility;
        this.exam_name = exam_name;
        this.exam_code = exam_code;
        this.image_url = image_url;
    }

    public Integer getVisibility(){ return market_visibility; }
    public String getImage() { return image_url; }
    public String getSeriesname() {
        return series_name;
    }
    public String getname() {
        return name;
    }
    public String getexamname() {
        return exam_name;
    }
    public Integer getPrice() {return market_price;}
    /**
     * This unboxes ratings into a double, so an entry with a null rating throws
     * NullPointerException here.
     */
    public double getratings() {return ratings;}

}
