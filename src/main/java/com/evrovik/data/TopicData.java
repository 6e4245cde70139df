/*
 * Holds one topic's display strings, an image URL, imageBcolor, att and the topic name, all set by
 * the four-argument constructor and read back through getters.
 */
package com.evrovik.data;

public class TopicData {
    String  imageUrl;
    String imageBcolor, att;
    String topicName;



    public TopicData() {
    }

    /**
     * The short argument names map in order to imageUrl, imageBcolor, att and topicName.
     */
    public TopicData(String url, String bc, String a, String tname) {
        this.imageUrl = url;
        this.imageBcolor = bc;
        this.att = a;
        this.topicName = tname;
    }

    public String gettopicName() {
        return topicName;
    }

    public String getimageUrl(){
        return imageUrl;
    }

    public String getimageBColor(){ return imageBcolor; }

    public String getattemted(){
        return att;
    }



}
