/*
 * A command category: a name and its list of subcategories.
 */
package application.salupogsm;

import java.util.ArrayList;

public class Category 
{
	public String category_name=null;
	public ArrayList<SubCategory> subcategory_array=new ArrayList<SubCategory>();
	
}
