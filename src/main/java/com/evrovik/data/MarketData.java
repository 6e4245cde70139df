package com.evrovik.data;

public class MarketData {
    String id, insti_id, series_name, name;
    /**
     * Boxed types, so these stay null when the no-argument constructor is used.
     */
    Double ratings;
    Integer market_price, market_visibility;

    String exam_name, exam_code, image_url;


    public MarketData() {
    }

    public MarketData(String eid, String insti_id, String se_name,
                      String nam, Double ratings, Integer mprice,
                      Integer mvisibilty, String exam_name, String exam_code, String image_url) {
        this.id = eid;
        this.insti_id = insti_id;
        this.series_name = se_name;
        this.name = nam;
        this.ratings = ratings;
        this.market_price = mprice;
        this.market_visibility = mvisibilty;
        this.exam_name = exam_name;
        this.exam_code = exam_code;
        this.image_url = image_url;
    }

    /**
     * Returns the boxed value unchanged, so callers may get null.
     */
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
     * Unboxes to double; a null rating throws NullPointerException here.
     */
    public double getratings() {return ratings;}

}
