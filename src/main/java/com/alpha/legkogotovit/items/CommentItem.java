/*
 * Holds one comment (id, date, author name, text, rating) together with a spam flag and answer
 * data. The integer spam and answer values are turned into booleans by fixed rules.
 */
package com.alpha.legkogotovit.items;

public class CommentItem {
	private int id;
	private int isAnswer;
	private int rating;
	private String date;
	private String name;
	private String text;
	private boolean isSpam;
	private String answerName;
	
	/**
	 * isSpam becomes true only for 1, so 2 or -1 count as not spam; isAnswer is kept as the raw
	 * int.
	 */
	public CommentItem(int id,String date,String name,String text,int isSpam,String answerName, int isAnswer, int rating){
		this.id         = id;
		this.date       = date;
		this.name       = name;
		this.text       = text;
		this.isSpam     = isSpam==1; 
		this.answerName = answerName;
		this.isAnswer   = isAnswer;
		this.rating 	= rating;
	}
	
	public int getId(){
		return id;
	}
	
	public int getIsAnswer(){
		return isAnswer;
	}
	
	/**
	 * Any isAnswer of 1 or more counts as an answer: 2 gives true, 0 gives false.
	 */
	public boolean isAnswer(){
		return this.isAnswer >= 1;
	}
	
	public String  getDate(){
		return date;
	}
	
	public String  getName(){
		return name;
	}
	
	public String  getText(){
		return text;
	}
	
	public boolean getIsSpam(){
		return isSpam;
	}
	
	public String getAnswerName(){
		return answerName;
	}
	
	
	public void setId(int id){
		this.id = id;
	}
	
	public void setIsAnswer(int isAnswer){
		this.isAnswer = isAnswer;
	}
	
	public void setDate(String date){
		this.date = date;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public void setText(String text){
		this.text = text;
	}
	
	public void setIsSpam(boolean spam){
		this.isSpam = spam;
	}
	
	/**
	 * Uses the same rule as the constructor: only 1 marks a comment as spam.
	 */
	public void setIsSpam(int spam){
		this.isSpam = (spam==1);
	}
	
	public void setAnswerName(String name){
		this.answerName = name;
	}
	
	public int getRating(){
		return this.rating;
	}
	
	public void setRating(int rating){
		this.rating = rating;
	}
	
	/**
	 * Returns the author name, which is null if the constructor was given null.
	 */
	@Override
    public String toString(){
    	return this.name;
    }
}
