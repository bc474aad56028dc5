package application.salupogsm;

/**
 * One subcategory of a Category; it holds no data yet.
 */
public class SubCategory
{
}
