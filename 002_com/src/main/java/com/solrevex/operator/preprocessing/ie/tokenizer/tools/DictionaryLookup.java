package com.solrevex.operator.preprocessing.ie.tokenizer.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class DictionaryLookup {

	private File dict;
	private ArrayList<String> contents = new ArrayList<String>();

	/**
	 * Load errors are printed, not thrown, so a failed load leaves contents empty and hitDict
	 * returns false for every word.
	 */
	public DictionaryLookup(String file) {
		try {
			this.dict = new File(file);
			this.loadDict();
		} catch (Exception e) {
			System.out.println("Couldn't load dictionary File!");
			e.printStackTrace();
		}
	}
	
	/**
	 * Diese Methode liest alle W?rter aus der Datei dict zeilenweise aus
	 * und tr?gt sie in die ArrayList contents ein.
	 * 
	 * @throws IOException
	 */
	public void loadDict() throws IOException  {
		if (this.dict != null && this.dict.isFile() && this.dict.canRead()) {
			System.out.print("Loading Dictionary "+this.dict.getAbsolutePath()+"\r\n");
			BufferedReader reader = new BufferedReader(new FileReader(this.dict));
			String line = "";
			while ((line=reader.readLine()) != null) {
				this.contents.add(line);
			}
			this.contents.trimToSize();
			reader.close();
		}
		else {
			// Reached when the path is not an existing, readable file; contents is left unchanged.
			System.out.print("Dictionary: "+this.dict.getAbsolutePath()+" not loaded! \r\n");
		}
	}
	
	/**
	 * Diese Methode pr?ft, ob ein im Text vorkommendes Wort in der
	 * Dictionary Datei stehen. Wenn ja gibt sie TRUE zur?ck, wenn nicht gibt
	 * sie FALSE zur?ck.
	 * 
	 * @param word
	 * @return boolean hit
	 */
	public boolean hitDict(String word) {
		// Linear scan with exact, case-sensitive matching against whole lines, so a line with
		// surrounding spaces only matches the same spaced word.
		return this.contents.contains(word);
	}
	
	public String printDict() {
	    StringTokenizer st = new StringTokenizer(contents.toString(),",");
	    StringBuffer buf = new StringBuffer();
	    while(st.hasMoreTokens()) {
	      buf.append(st.nextToken() +"\r\n");
	    } 
	    return buf.toString();
	  }
	
}
