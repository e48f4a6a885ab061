package com.garrinia.ecom;

import com.garrinia.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <code>CartItem</code> is used to represent an item in a <code>Cart</code>.
 * Each <code>CartItem</code> has at the very least a <i>stockID</i>, which is 
 * used to represent a SKU, and a <i>quantity</i>, which represents how many 
 * items a <code>CartItem</code> represents. Not all properties of a item
 * are required to be represented by a <code>CartItem</code>. Only those 
 * properties needed to identify a CartItem need to be given. For example,
 * a screen print on a shirt may have several colors and several artwork files.
 * Those properties that uniquely identify it, such as color and artwork are
 * what should go in the CartItem. Other properties, such as material choice,
 * quality, and so on aren't needed in the CartItem. 
 */
public class CartItem implements Comparable
{
	/** 
	 * The delimiter used between name value 
	 * pairs in a cookie value:-D 
	 */
	public static final String DEFAULT_COOKIE_NAME_VALUE_PAIR_DELIMITER = ":";

	/** 
	 * The delimiter used between value 
	 * pairs in a cookie value:-D 
	 */
	public static final String DEFAULT_COOKIE_VALUE_PAIR_DELIMITER = "&";

	private String nameValuePairDelimiter =
		DEFAULT_COOKIE_NAME_VALUE_PAIR_DELIMITER;
		
	private String valuePairDelimiter =
		DEFAULT_COOKIE_VALUE_PAIR_DELIMITER;

	public static final String UTF_8 = "utf-8";

	private static final String STOCK_ID = "id";
	private static final String QUANTITY = "q";

	/**
	 * A SKU which represents a unique item.
	 */
	private String stockID = "";

	/**
	 * A unique ID for this CartItem within its containing Cart. <b>Not</b>
	 * the same as stockID.
	 */
	private int id = 0;

	/**
	 * How many of this item the CartItem contains.
	 */
	private int quantity = 0;

	/**
	 * A Map of attributes assigned to a CartItem. Things like color,
	 * manufacturer, and so on are defined here.
	 */
	private Map attributes = new HashMap();

	public CartItem()
	{
	}

	public CartItem(String name, String value,
		String nvPairDelimiter, String vPairDelimiter)
		throws EComException
	{
		this.id = getNumber(name);

		valuePairDelimiter = vPairDelimiter;
		nameValuePairDelimiter = nvPairDelimiter;

		// encode() writes the value URL-encoded.
		try{value = URLDecoder.decode(value, UTF_8);}
		catch(UnsupportedEncodingException use){}

		List tokens = 
			StringUtils.tokenizeString(value, valuePairDelimiter);

		for(int i=0;i<tokens.size();i++)
		{
			String s = (String)tokens.get(i);

			List nv = StringUtils.tokenizeString(s, nameValuePairDelimiter);

			if(nv.size()==2)
			{
				String item0 = (String)nv.get(0);
				String item1 = (String)nv.get(1);
				if(item0.equals(CartItem.STOCK_ID))
				{
					stockID = item1;
				}
				else if(item0.equals(CartItem.QUANTITY))
				{
					try
					{
						quantity = Integer.parseInt(item1);
					}
					catch(NumberFormatException nfe){}
				}
				else
				{
					attributes.put(item0, item1);
				}
			}
		}
	}

	public Map getAttributes()
	{
		return attributes;
	}

	public void addAttribute(String name, String value)
	{
		attributes.put(name, value);
	}

	public String getAttribute(String name)
	{
		return (String)attributes.get(name);
	}

	private int getNumber(String val)
		throws EComException
	{
		char[] chars = val.toCharArray();

		for(int i=0;i<chars.length;i++)
		{
			if(Character.isDigit(chars[i]))
			{
				String s = val.substring(i);

				try
				{
					return Integer.parseInt(s);
				}
				catch(Exception e)
				{
					throw new EComException("Value: "+val+" does not contain"+
						" a parseable number at the end of the String.");
				}
			}
		}

		throw new EComException("Value: "+val+" does not contain"+
						" a parseable number at the end of the String.");
	}

	public void setQuantity(int quantity)
	{
		if(quantity>0) this.quantity = quantity;
	}

	public int getQuantity()
	{
		return this.quantity;
	}

	public void setStockID(String id)
	{
		this.stockID = id;
	}

	public String getStockID()
	{
		return stockID;
	}

	/**
	 * Encodes the item into a cookie value style string, so that a 
	 * recipient can "rebuild" the item object:)
	 *
	 * @see #CartItem(String,String,String,String)
	 *
	 * @return a String that represents the object.
	 */
	public String encode()
	{
		String nvD = nameValuePairDelimiter;
		String vD = valuePairDelimiter;
		StringBuffer b = new StringBuffer(STOCK_ID);
		b.append(nvD);
		b.append(stockID);

		b.append(vD);
		b.append(QUANTITY);
		b.append(nvD);
		b.append(quantity);
		
		if(attributes.size()>0)
		{
			Iterator iter = attributes.keySet().iterator();
			while(iter.hasNext())
			{
				String key = (String)iter.next();
				String val = (String)attributes.get(key);
				b.append(vD);
				b.append(key);
				b.append(nvD);
				b.append(val);
			}
		}

		String retVal = b.toString();

		try{retVal = URLEncoder.encode(retVal, UTF_8);}
		catch(UnsupportedEncodingException use){}

		return retVal;
	}

	public void setID(int id)
	{
		this.id = id;
	}

	public int getID()
	{
		return id;
	}

	public int compareTo(Object o)
	{
		CartItem i = (CartItem)o;
		return new Integer(id).compareTo
			(new Integer(i.getID()));
	}

	/**
	 * Determines whether another CartItem can merge with this one by 
	 * checking to see that the specified CartItem has the same stockID
	 * as the this object.
	 *
	 * @param item the CartItem you wish to determine if it can safely
	 *             merge with this CartItem.
	 */
	public boolean canMerge(CartItem item)
	{
		if(item==null) return false;

		if(item.getStockID().equals(stockID))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public void addQuantity(int value)
	{
		this.quantity = this.quantity+value;
	}

	/**
	 * Returns a String that represents this object. It is basically the
	 * cookie encoded String you get from calling encode() and decodes
	 * it so that it is readable by the humans:)
	 *
	 * @see #encode()
	 *
	 * @return a String that represents the object.
	 */
	public String toString()
	{
		String s = encode();

		try{return URLDecoder.decode(s, UTF_8);}
		catch(Exception e)
		{
			return "Unable to decode result of: encode call";
		}
	}
}
