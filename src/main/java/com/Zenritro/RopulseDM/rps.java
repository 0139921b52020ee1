/*
 * Describes one field of a protocol form: its kind, its lookup key, a display name read from
 * Android string resources, a stored text value and, for lists, option texts. The static builders
 * append fields in a fixed order to one shared list. A protocol is therefore a flat list in which
 * category entries head the fields that follow, and fields repeated per session are told apart by
 * id. Static lookups find values by key and id, and applyRules fills the computed flow and total
 * fields from the session entries. Constructors read the static res and packageName, so both must
 * be set before any rps is built.
 */
package com.Zenritro.RopulseDM;

import android.app.Activity;
import android.content.res.Resources;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;

public class rps implements Serializable
{
	/**
	 * getStringInList treats this as "any id" and returns the first entry with the key.
	 * setStringInList has no such case: it only matches entries whose id equals -1, which is also
	 * the default id.
	 */
	public static final int ID_ALL=-1;
	public static final int ID_ADD=-2;
	
    /**
     * Fields added once keep -1; per-session fields get their zero-based session index through
     * setID.
     */
    private int id = -1;  // helping variable for multiple records for same resource
	private static final long serialVersionUID = 7526201015621976148L;
    /**
     * Always held as text: booleans, dates and durations are stored in string form and parsed
     * again when read.
     */
    private String value = "";
    public rpst type;
    public String key;
    public String name;
    /**
     * Stays null unless the type is LIST and at least one numbered option resource exists.
     */
    public  List<CharSequence> options = null;
    public boolean editable=true;
    
	/**
	 * Written only by setDefault, which also copies it into value.
	 */
	private String defaultValue = "";

	public int getID()
	{
		return id;
	}
	
	/**
	 * Returns this so the builders can chain setID and setEditable inside list.add.
	 */
	public rps setID(int _ID)
	{
		this.id = _ID;
		return this;
	}
		
    public String getString()
    {
    	return this.value;
    }    
    
    public boolean isCategory()
    {
    	return (this.type==rpst.CATEGORY 
    			|| this.type==rpst.ROPULS_SESSION_CATEGORY
    			|| this.type==rpst.ROPULS_FLUSHING_CATEGORY
    			|| this.type==rpst.SCAN_CATEGORY
    			|| this.type==rpst.SUB_CATEGORY
    			);
    }

    public boolean isBooleanType()
    {
    	return (this.type==rpst.BOOLEAN || this.type==rpst.SUPERBOOLEAN);
    }
    
    public boolean showTextEdit()
    {
    	return (this.type==rpst.YEAR || this.type==rpst.TEXT || this.type==rpst.NUMBER);
    }

    public boolean isListType()
    {
    	return (this.type==rpst.LIST);
    }

    /**
     * True for the kinds whose value is shown as text through getDisplayString. Booleans, images,
     * hidden fields and headings are not among them.
     */
    public boolean hasDisplayString()
    {
    	return (this.showTextEdit() 
    			|| this.type==rpst.DATE 
    			|| this.type==rpst.DATE_LONG 
    			|| this.type==rpst.DURATION
    			|| this.type==rpst.LIST
    			|| this.type == rpst.TEXT_DISABLED
    			|| this.type == rpst.ADDRESS    			
    			);
    }

    /**
     * DATE and DATE_LONG values are ISO text parsed by DateTime.parse and printed as a long date;
     * DATE_LONG puts a short time in front. DURATION values use Joda's seconds form, so PT3903S
     * becomes 01:05:03. Any parse failure gives an empty string, and every other type returns the
     * raw value.
     */
    public String getDisplayString()
    {
    	
    	if (this.type == rpst.DATE)
    	{
    		DateTime date;
    		String dateString;
    		try
			{
    			date = DateTime.parse(getString());
    			dateString = DateTimeFormat.longDate().print(date);
    		}
			catch (Exception e)
			{
				// fall back, if no valid date is found
				dateString = "";
			}	

    		return dateString;
    	}

    	if (this.type == rpst.DATE_LONG)
    	{
    		DateTime date;
    		String dateString;
    		try
			{
    	    	date = DateTime.parse(getString());
    	    	dateString = DateTimeFormat.shortTime().print(date) + " " + DateTimeFormat.longDate().print(date);
    		}
			catch (Exception e)
			{
				// fall back, if no valid date is found
				dateString = "";
			}	

    		return dateString;
    	}
    	
    	if (this.type == rpst.DURATION)
    	{
    		String durationString = "";
    		Duration d;
    		
    		try{
    			d = Duration.parse(getString());
    			durationString = durationToString(d);
    			return durationString;
    		}
    		catch (Exception e)
    		{
    			
    		}
    	
    		return "";
    	}
    		
    	return this.getString();
    }    
    
    public void setString(String _value)
    {
    	this.value= _value;
    }    

    /**
     * Stores the text "true" or "false", which getBoolean reads back.
     */
    public void setBoolean(boolean _value)
    {
    	this.setString(Boolean.valueOf(_value).toString());
    } 

    /**
     * Boolean.parseBoolean does not throw and is true only for "true" in any letter case, so null,
     * empty or any other text gives false.
     */
    public boolean getBoolean()
    {
    	try
    	{
    		return Boolean.parseBoolean(this.getString());	
    	}
    	catch (Exception e)
    	{
    		
    	}
    	return false;
    }
    
    /**
     * Looks up _key as a string resource name in packageName and uses the found text plus addName
     * as the name, replacing the $devicename$ placeholder with the device_name string. A key with
     * no resource gets a fixed marker name instead of failing. For LIST types, option resources
     * are read by number until the first missing one.
     */
    public rps(rpst _type, String _key, String addName)
    {
        this.type = _type;
        this.key = _key;
        
        int id = res.getIdentifier(_key, "string", packageName);

        if (id!=0)
        {
            this.name = res.getString(id) + addName;
            
            if (this.name.contains("$devicename$"))
            	this.name = this.name.replace("$devicename$", res.getString(R.string.device_name));
        }
        else
        {
            this.name = "resourcenotfound!!";
        }

        // add the list options, if any exist
        if (this.type == rpst.LIST)
        {
        	boolean more=true;
        	int indexcounter = 0;
        	while (more)
        	{
        		// For key rps_seal_test_type this tries rps_seal_test_type_0, then _1 and so on. A
        		// missing _2 ends the list after two options, even if _3 exists.
        		int listElement = res.getIdentifier(key + "_" + Integer.toString(indexcounter), "string", packageName);
        		
        		if (listElement>0)
        		{
        			if (this.options==null)
        				this.options = new ArrayList<CharSequence>();
        			this.options.add(res.getString(listElement));
        			indexcounter++;
        		}
        		else
        			more = false;
        	}
        }

    }

    public rps setEditable(boolean val)
    {
    	this.editable = val;
    	return this;
    }
    
    /**
     * Sets both the stored default and the current value, so the field shows the default at once.
     * Returns this for chaining.
     */
    public rps setDefault (String def)
    {
    	this.defaultValue = def;
    	this.value = def;
    	return this;
    }
    
    public rps(rpst _type, String _key)
    {
    	this(_type, _key, "");
    }    
    
    public boolean isHeading()
    {
    	return (this.type==rpst.CATEGORY 
    			|| this.type==rpst.ROPULS_SESSION_CATEGORY
    			|| this.type==rpst.ROPULS_FLUSHING_CATEGORY
    			|| this.type==rpst.SCAN_CATEGORY
    			|| this.type==rpst.SUB_CATEGORY
    			);
    }

    // general app properties
    public static String packageName;
    public static Resources res = null;
    
	/**
	 * Copies each non-HIDDEN value from defaults into every entry of current that has the same key
	 * and the same id. Hidden targets keep their own values, and entries in current with no match
	 * are left untouched.
	 */
	public static void copyValuesWithoutHidden(List<rps> defaults, List<rps> current) 
	{
		// all entries in the default template
		for (rps s : defaults)
		{
			// don't keep the hidden fields
			if (s.type!=rpst.HIDDEN)
			{
				// find it in the current list
				for (rps ips : current)
				{
					if (s.key.equals(ips.key) && s.getID()==ips.getID())
					{
							ips.setString(s.getString());
					}
				}
			}
		}
	}
	
	/**
	 * Pads to at least two digits: 5 gives "05", 12 stays "12" and 123 stays "123".
	 */
	public static String to0S(long i)
	{
		String s = Long.toString(i);
		if (s.length()<2)
			return "0" + s;
		else
			return s;
	}
	
	/**
	 * Hours are not wrapped at 24, so 90000 seconds gives 25:00:00. Minutes and seconds are taken
	 * modulo 60.
	 */
	public static String durationToString(Duration d) 
	{
		return (to0S(d.getStandardHours()) + ":" + to0S(d.getStandardMinutes()%60) + ":" + to0S(d.getStandardSeconds()%60));
	}

	/**
	 * Sets every entry whose id and key both match, not only the first. Nothing happens when none
	 * match.
	 */
	public static void setStringInList(List<rps> events, String key, String val, int ID) {

		for (rps e : events)
		{
			if (e.getID()==ID)
				if (e.key.equals(key))
				{
					e.setString(val);
				}
		}
	}

	/**
	 * Returns an empty string when nothing matches, so a missing field and an empty one look the
	 * same to callers.
	 */
	public static String getStringInList(List<rps> events, String key, int ID) {

		if (ID==ID_ALL)
		{
			for (rps e : events)
			{
				if (e.key.equals(key))
				{
					return (e.getString());				
				}
			}
		}
		else
		{
			for (rps e : events)
			{
				if (e.getID()==ID)
					if (e.key.equals(key))
					{
						return (e.getString());				
					}
			}			
		}
		return "";
	}


	private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
	    //always perform the default de-serialization first
	    aInputStream.defaultReadObject();
	  }
	  
	  
	  private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
	    //perform the default serialization for all non-transient, non-static fields
	    aOutputStream.defaultWriteObject();
	  }

	/**
	 * Maps the numbers 0 to 3 to localized labels through the activity's string resources. Any
	 * other number gives the untranslated text "unknown".
	 */
	public static String getRecordType(Activity a, int lastType) 
	{
		switch (lastType)
		{
		case 0: return a.getString(R.string.table_water);
		case 1: return a.getString(R.string.table_impulse);
		case 2: return a.getString(R.string.table_air_water);
		case 3: return a.getString(R.string.table_roclean);
		default: return "unknown";
		}
	}

	/**
	 * An empty value and "false" in any letter case return true; any other text returns false. The
	 * value must not be null.
	 */
	public boolean isEmptyOrFalse() 
	{
		String val = getString();
		if (val.equalsIgnoreCase("false"))
			return true;
	
		// Only the exact empty string counts as empty here, so a value of spaces returns false.
		return val.equals("");
	}

	
	/**
	 * Returns -1 when no entry has the key. Callers that add 1 therefore get a count of zero, and
	 * ids 0 to n-1 give n.
	 */
	public static int getHighestIDForKey(List<rps> rpSessions, String key) 
	{
		int result = -1;
		
		for (rps rp : rpSessions)
		{	
			if (rp.key.equals(key))
				if (rp.getID()>result)
					result = rp.getID();
		}
		
		return result;
	}

	/**
	 * For each session index, computes the flow from that session's volume and duration and the
	 * shared inner diameter, and writes it with two decimals. It then sums the volumes and
	 * durations of all sessions into the overall fields, which carry id -1. Sessions with missing
	 * or unparsable values are skipped silently and keep their previous flow.
	 */
	public static void applyRules(List<rps> rpSessions) 
	{
		// run through every rp session:
		int max = rps.getHighestIDForKey(rpSessions, "rps_ropuls_session_flushed_volume") + 1;
		
		for (int i=0;i<max;i++)
		{
			String volume = rps.getStringInList(rpSessions, "rps_ropuls_session_flushed_volume", i);
			String duration = rps.getStringInList(rpSessions, "rps_ropuls_session_flushing_duration", i);
			// Read with ID_ALL because the tube fields are added once with the default id -1.
			String innerDiameterString = rps.getStringInList(rpSessions, "rps_tube_inner_diameter", rps.ID_ALL);
			
			// calculate flow from volume, duration and inner diameter
			Duration d;
			int v;
			double flowCalculated;
			double di;
			
			
			try {
				// An empty or malformed value throws here and skips the session through the outer
				// catch.
				d = Duration.parse(duration);
				v = Integer.parseInt(volume);
				
				// inner diameter of tube
				di = Double.parseDouble(innerDiameterString);
			
				// d at least 1 second long
				if (d.getStandardSeconds() > 0)
				{
					// scaled volume
					double flowVinM3 = (v*(100.0*100.0*100.0));
					
					// t in seconds
					double time = d.getStandardSeconds();
					
					// cross-section area A
					double areaA =  (di*di) * Math.PI /4;

					// This computes v·10^6 / t / (π·di²/4). For example, v=100, t=600 s and di=20
					// give an area of about 314.16 and a result of about 530.5, which becomes 0.53
					// after the division below.
					flowCalculated = (flowVinM3/time)/(areaA);

					flowCalculated = flowCalculated / 1000.0;
					
					// set field to calculated flow
					try {
						// The pattern keeps at least one integer digit and exactly two decimals,
						// so 0.5305 becomes 0.53. The decimal separator follows the default
						// locale.
						rps.setStringInList(rpSessions, "rps_ropuls_session_flushing_flow", (new DecimalFormat("#0.00")).format(flowCalculated), i);
					}
					catch (Exception e)
					{
						// nothing
					}
				}						
			}
			catch (Exception e)
			{
				// nothing
			}
		}

		// total volume and duration
		Duration ropuls_session_overall_duration = new Duration(0);
		int ropuls_session_overall_flushed_volume = 0;
		for (int i=0;i<max;i++)
		{
			String volume = rps.getStringInList(rpSessions, "rps_ropuls_session_flushed_volume", i);
			String duration = rps.getStringInList(rpSessions, "rps_ropuls_session_flushing_duration", i);

			// Volume is added before the duration is parsed. A session with a good volume but a
			// bad duration still counts toward the volume total, while a bad volume skips both.
			try {
				ropuls_session_overall_flushed_volume += Integer.parseInt(volume);
				ropuls_session_overall_duration = ropuls_session_overall_duration.plus(Duration.parse(duration));
			}
			catch (Exception e)
			{
				//
			}
		}
		
		rps.setStringInList(rpSessions, "rps_ropuls_session_overall_flushed_volume", Integer.toString(ropuls_session_overall_flushed_volume), rps.ID_ALL);
		// Stored in Joda's seconds form, such as PT3903S, which getDisplayString parses back for
		// display.
		rps.setStringInList(rpSessions, "rps_ropuls_session_overall_duration", ropuls_session_overall_duration.toString(), rps.ID_ALL);

	}


	/**
	 * Type 0 maps to the settings label, and the builders pass 1, 2 and 3. Unknown numbers give
	 * "unknown".
	 */
	public static String getNameProtocolType(Activity a, int protocolType) 
	{
		switch (protocolType)
		{
		case 0: return a.getString(R.string.settings);
		case 1: return a.getString(R.string.protocol_type_mechanical_flushing);
		case 2: return a.getString(R.string.protocol_type_heater_installation_flushing);
		case 3: return a.getString(R.string.protocol_type_chemical_desinfection);
		default: return "unknown";
		}
	}

	public static String getNameProtocolTypeLong(Activity a, int protocolType) 
	{
		switch (protocolType)
		{
		case 0: return a.getString(R.string.settings);
		case 1: return a.getString(R.string.protocol_type_mechanical_flushing_long);
		case 2: return a.getString(R.string.protocol_type_heater_installation_flushing_long);
		case 3: return a.getString(R.string.protocol_type_chemical_desinfection_long);
		default: return "unknown";
		}
	}

	/**
	 * Leaves the list as it is, so each builder appends to whatever the list already holds.
	 */
	public static void initList(List<rps> list) 
	{
		// intentionally empty
	}

	/**
	 * Each add method appends one category heading and then its fields, in the order shown.
	 */
	public static void addGeneral(List<rps> list)
	{
		list.add(new rps(rpst.CATEGORY, "rps_category_general"));
		list.add(new rps(rpst.TEXT, "rps_address_company"));
		list.add(new rps(rpst.IMAGE, "rps_image_company"));
		list.add(new rps(rpst.ADDRESS, "rps_address_agent"));
	}

	public static void addCustomer(List<rps> list)
	{
		list.add(new rps(rpst.CATEGORY, "rps_category_customer"));
		list.add(new rps(rpst.TEXT, "rps_address_client"));
		list.add(new rps(rpst.TEXT, "rps_address_location"));
		list.add(new rps(rpst.YEAR, "rps_installation_built_year"));
	}

	public static void addFlushingType(List<rps> list)
	{
		list.add(new rps(rpst.CATEGORY, "rps_category_flushed"));
		list.add(new rps(rpst.BOOLEAN, "rps_flushed_with_water"));
		list.add(new rps(rpst.BOOLEAN, "rps_flushed_with_water_air"));
	}

	public static void addSealTest(List<rps> list)
	{
		list.add(new rps(rpst.CATEGORY, "rps_category_seal_test"));
		list.add(new rps(rpst.DATE, "rps_seal_test_date"));
		// Being a LIST, this entry loads its options from rps_seal_test_type_0, _1 and so on when
		// it is constructed.
		list.add(new rps(rpst.LIST, "rps_seal_test_type"));
	}

	public static void addAppliedTo(List<rps> list) 
	{
		list.add(new rps(rpst.CATEGORY, "rps_category_appliedto"));
		list.add(new rps(rpst.BOOLEAN, "rps_applied_to_steigstrang"));
		list.add(new rps(rpst.TEXT, "rps_applied_to_steigstrang_comment"));
		list.add(new rps(rpst.BOOLEAN, "rps_applied_to_verteilungsleitung"));
		list.add(new rps(rpst.TEXT, "rps_applied_to_verteilungsleitung_comment"));
		list.add(new rps(rpst.BOOLEAN, "rps_applied_to_stockwerksleitung"));
		list.add(new rps(rpst.TEXT, "rps_applied_to_stockwerksleitung_comment"));
		list.add(new rps(rpst.SUPERBOOLEAN, "rps_applied_to_plan_attached"));
	}

	public static void addTubeMaterial(List<rps> list) 
	{
		list.add(new rps(rpst.CATEGORY, "rps_category_tubematerials"));
		list.add(new rps(rpst.SUPERBOOLEAN, "rps_category_tubematerials_0"));
		list.add(new rps(rpst.SUPERBOOLEAN, "rps_category_tubematerials_1"));
		list.add(new rps(rpst.SUPERBOOLEAN, "rps_category_tubematerials_2"));
		list.add(new rps(rpst.SUPERBOOLEAN, "rps_category_tubematerials_3"));
		list.add(new rps(rpst.SUPERBOOLEAN, "rps_category_tubematerials_4"));
		list.add(new rps(rpst.SUPERBOOLEAN, "rps_category_tubematerials_5"));
	}

	public static void addFlushingOrder(List<rps> list) 
	{
		list.add(new rps(rpst.CATEGORY, "rps_category_flushing_order"));				// "Installation flushing order"
		list.add(new rps(rpst.TEXT, "rps_flushing_order_1"));
		list.add(new rps(rpst.TEXT, "rps_flushing_order_2"));
		list.add(new rps(rpst.TEXT, "rps_flushing_order_3"));
		list.add(new rps(rpst.TEXT, "rps_flushing_order_4"));
		list.add(new rps(rpst.TEXT, "rps_flushing_order_5"));
		list.add(new rps(rpst.TEXT, "rps_flushing_order_6"));
	}


	/**
	 * The heading name gets the one-based number appended, so index 0 shows " 1". All fields carry
	 * the zero-based index as their id, which is how applyRules and getStringInList pick one
	 * session's values, and they are marked not editable.
	 */
	public static void addRopulsSession(List<rps> list, int index) 
	{
		list.add(new rps(rpst.SUB_CATEGORY,	"rps_subcategory_ropuls_session"," " + Integer.toString(index +1)));				
		list.add(new rps(rpst.NUMBER, "rps_ropuls_session_flushing_flow").setID(index).setEditable(false));
		list.add(new rps(rpst.DURATION, "rps_ropuls_session_flushing_duration").setID(index).setEditable(false));
		list.add(new rps(rpst.NUMBER, "rps_ropuls_session_flushed_volume").setID(index).setEditable(false));
		list.add(new rps(rpst.DATE_LONG, "rps_ropuls_session_start").setID(index).setEditable(false));
		list.add(new rps(rpst.DATE_LONG, "rps_ropuls_session_end").setID(index).setEditable(false));
		list.add(new rps(rpst.TEXT, "rps_ropuls_session_srnr").setID(index).setEditable(false));
		list.add(new rps(rpst.TEXT, "rps_ropuls_session_type").setID(index).setEditable(false));
		list.add(new rps(rpst.HIDDEN, "rps_ropuls_session_maxliter").setID(index).setEditable(false));
	}

	
	/**
	 * Uses its own keys, which applyRules does not read, so no flow or totals are computed for
	 * these entries.
	 */
	public static void addRopulsFlushing(List<rps> list, int index) 
	{
		list.add(new rps(rpst.SUB_CATEGORY,	"rps_subcategory_ropuls_flushing"," " + Integer.toString(index +1)));				

		// hide these fields in the report, since they are not used
		list.add(new rps(rpst.HIDDEN, "rps_ropuls_flushing_flushing_flow").setID(index).setEditable(false));
		list.add(new rps(rpst.DURATION, "rps_ropuls_flushing_flushing_duration").setID(index).setEditable(false));
		list.add(new rps(rpst.NUMBER, "rps_ropuls_flushing_flushed_volume").setID(index).setEditable(false));
		list.add(new rps(rpst.HIDDEN, "rps_ropuls_flushing_start").setID(index).setEditable(false));
		list.add(new rps(rpst.HIDDEN, "rps_ropuls_flushing_end").setID(index).setEditable(false));
		list.add(new rps(rpst.HIDDEN, "rps_ropuls_flushing_srnr").setID(index).setEditable(false));
		list.add(new rps(rpst.TEXT, "rps_ropuls_flushing_type").setID(index).setEditable(false));
		list.add(new rps(rpst.HIDDEN, "rps_ropuls_flushing_maxliter").setID(index).setEditable(false));
	}


	/**
	 * The last field depends on the flag: heating circles for heater installation flushing,
	 * otherwise openings.
	 */
	public static void addTubeInfo(List<rps> list, boolean isHeaterInstallationFlushing) 
	{
		list.add(new rps(rpst.CATEGORY, "rps_category_tubeinfo"));			// TubeInfo
		list.add(new rps(rpst.HIDDEN, "rps_tube_unit"));
		// applyRules reads this value as the diameter in its flow area.
		list.add(new rps(rpst.NUMBER, "rps_tube_inner_diameter"));			// Innendurchmesser
		list.add(new rps(rpst.NUMBER, "rps_tube_diameter"));				// Rohrdurchmesser
		list.add(new rps(rpst.NUMBER, "rps_tube_installation_volume"));		// Installationsvolumen max. 
		if (isHeaterInstallationFlushing)
			list.add(new rps(rpst.TEXT, "rps_tube_number_heating_circles"));	// Anzahl Heizkreise
		else
			list.add(new rps(rpst.TEXT, "rps_tube_number_of_openings"));	// Anzahl Entnahmestellen
	}

	
	public static void addMaterialOthers(List<rps> list) 
	{
		list.add(new rps(rpst.CATEGORY, "rps_category_othermaterials"));		// "Change of defect parts/other"
		list.add(new rps(rpst.TEXT, "rps_om_tubes"));			// Leitungen
		list.add(new rps(rpst.TEXT, "rps_om_connectors"));			// Anschlüsse / Dichtflächen
		list.add(new rps(rpst.TEXT, "rps_om_gaskets"));			// Dichtungen
		list.add(new rps(rpst.TEXT, "rps_om_dwheater"));			// Brauchwasserwärmer / Boiler
		list.add(new rps(rpst.TEXT, "rps_om_circulation_pump"));			// Umwälzpumpe
		list.add(new rps(rpst.TEXT, "rps_om_safety_amatures"));			// Sicherheitsgruppe / Armaturen
		list.add(new rps(rpst.TEXT, "rps_om_other"));			// Andere Materialen
	}


	public static void addCleaning(List<rps> list) 
	{
		list.add(new rps(rpst.CATEGORY, "rps_category_cleaning"));			// Cleaning
		list.add(new rps(rpst.TEXT, "rps_cleaning_product"));			// Product
		list.add(new rps(rpst.TEXT, "rps_cleaning_component"));			// Component
		list.add(new rps(rpst.TEXT, "rps_cleaning_amount_used"));			// Amount used
		list.add(new rps(rpst.TEXT, "rps_cleaning_residence_time"));			// Time
	}

	/**
	 * Reuses the cleaning heading key under SCAN_CATEGORY, together with the cleaning product,
	 * component, amount and time keys, and adds concentration fields.
	 */
	public static void addDesinfection(List<rps> list) 
	{
		list.add(new rps(rpst.SCAN_CATEGORY, "rps_category_cleaning"));		// Disinfection
		list.add(new rps(rpst.TEXT, "rps_cleaning_product"));			// Product
		list.add(new rps(rpst.TEXT, "rps_cleaning_component"));			// Component
		list.add(new rps(rpst.TEXT, "rps_cleaning_concentration"));		// concentration
		list.add(new rps(rpst.TEXT, "rps_cleaning_amount_used"));		// Amount used
		list.add(new rps(rpst.TEXT, "rps_cleaning_specified_concentration"));		// specified conc.
		list.add(new rps(rpst.TEXT, "rps_cleaning_concentration_begin"));		// start conc.
		list.add(new rps(rpst.TEXT, "rps_cleaning_concentration_end"));		// end conc.
		list.add(new rps(rpst.TEXT, "rps_cleaning_residence_time"));		// exposure time
		list.add(new rps(rpst.LIST, "rps_cleaning_type"));
	}

	public static void addFlushingAfterDesinfection(List<rps> list) 
	{
		list.add(new rps(rpst.CATEGORY, "rps_category_flushing_after_desinfection_results"));			// "Disinfection results"			
		list.add(new rps(rpst.BOOLEAN, "rps_flushing_after_desinfection_no_remains"));	// "No traces of desinfection products in the water."
		list.add(new rps(rpst.TEXT, "rps_flushing_after_desinfection_disposal_comment"));		// "Disposal of product"
	}

	
	/**
	 * These overall fields keep id -1, so applyRules' writes with ID_ALL reach them.
	 */
	public static void addRopulsSessionHeader(List<rps> list) 
	{
		// ROPULS session info
		list.add(new rps(rpst.ROPULS_SESSION_CATEGORY, "rps_category_ropuls_session"));	
		list.add(new rps(rpst.NUMBER, "rps_ropuls_session_overall_flushed_volume").setEditable(false));
		list.add(new rps(rpst.DURATION, "rps_ropuls_session_overall_duration").setEditable(false));
	}

	
	public static void addRopulsFlushingHeader(List<rps> list) 
	{
		// ROPULS flushing info
		list.add(new rps(rpst.ROPULS_FLUSHING_CATEGORY, "rps_category_flushing_after_desinfection"));
	}

	
	public static void getDefaultSettings(List<rps> list) 
	{
    	initList(list);

    	// For Settings, add only the general information
    	addGeneral(list);	    			
	}
	
	
	/**
	 * Appends all three protocols to one list, so keys such as rps_protocol_name occur three times
	 * with id -1. getStringInList with ID_ALL then returns the mechanical entry, and
	 * setStringInList with ID_ALL sets all three.
	 */
	public static void getAll(Activity a, List<rps> list) 
	{
    	getMechanicalFlushing(a, list);
    	getHeaterInstallationFlushing(a, list);
    	getChemicalDesinfection(a, list);
	}

	
	
    /**
     * Starts with a hidden protocol name that defaults to the long label for type 1, then appends
     * the sections in a fixed order. It ends with the report heading and three checks. No
     * per-session entries are added here.
     */
    public static void getMechanicalFlushing(Activity a, List<rps> list) 
    {
    	initList(list);
    	
    	// Needs the Activity only to resolve this default label.
    	list.add(new rps(rpst.HIDDEN,"rps_protocol_name").setDefault(getNameProtocolTypeLong(a,1)));
    	
    	addGeneral(list);	    		
    	
    	addCustomer(list); 	
    	
    	// Note: TubeInfo is either "TubeEntnahmestellen" or "TubeHeizkreise"    	    	    	
    	addTubeInfo(list, false);
    	
    	addRopulsSessionHeader(list);

    	
    	addAppliedTo(list);
    	
    	addSealTest(list);			// Proof of sealing
    	
    	addTubeMaterial(list);
    	
    	addFlushingOrder(list); 	    	    	
    	
    	// finally add report
		list.add(new rps(rpst.CATEGORY, "rps_category_report"));

		list.add(new rps(rpst.SUPERBOOLEAN,	"rps_mechanical_flushing_filters_have_been_cleaned"));		// "Filter pressure reducer and circulation pump filter have been cleaned."				
		list.add(new rps(rpst.SUPERBOOLEAN, "rps_mechanical_flushing_reassembled"));					// "System has been properly reassembled."								
		list.add(new rps(rpst.SUPERBOOLEAN, "rps_mechanical_flushing_successfull"));						// Cleaning flushing successfull

    }

    /**
     * Unlike the mechanical protocol, it uses heating circles in the tube info, places the
     * flushing order before the seal test, leaves out the applied-to section and ends with two
     * report checks.
     */
    public static void getHeaterInstallationFlushing(Activity a, List<rps> list) 
    {
    	initList(list);
    	
    	list.add(new rps(rpst.HIDDEN,"rps_protocol_name").setDefault(getNameProtocolTypeLong(a,2)));
    	
    	addGeneral(list);	    		
    	    		
    	addCustomer(list); 	

    	// Note: TubeInfo is either "TubeEntnahmestellen" or "TubeHeizkreise"    	    	    	
    	addTubeInfo(list, true);
    	
    	addRopulsSessionHeader(list);
    	
    	addFlushingOrder(list); 	    	    	

    	addSealTest(list);			// Proof of sealing
    	
    	addTubeMaterial(list);    		

    	                        
    	// finally add report
		list.add(new rps(rpst.CATEGORY, "rps_category_report"));

		list.add(new rps(rpst.SUPERBOOLEAN,	"rps_heater_installation_flushing_reassembled"));		// " System has been properly reassembled."				
		list.add(new rps(rpst.SUPERBOOLEAN, "rps_heater_installation_flushing_successfull"));	// Cleaning flushing successfull

    }

    
    /**
     * Adds other materials, the disinfection fields and a flushing header with its result fields
     * after the seal test and applied-to sections, then ends with three report checks.
     */
    public static void getChemicalDesinfection(Activity a, List<rps> list) 
    {
    	initList(list);
    	
    	list.add(new rps(rpst.HIDDEN,"rps_protocol_name").setDefault(getNameProtocolTypeLong(a,3)));

    	addGeneral(list);	    	  

    	addCustomer(list); 	
    	
    	// Note: TubeInfo is either "TubeEntnahmestellen" or "TubeHeizkreise"    	    	    	
    	addTubeInfo(list, false);
    	
    	addRopulsSessionHeader(list);
    	    	
    	addSealTest(list);			// Proof of sealing
    	
    	addAppliedTo(list);
    	
    	addMaterialOthers(list);

    	addDesinfection(list);

    	addRopulsFlushingHeader(list);
    	addFlushingAfterDesinfection(list);    	

    	// finally add report
		list.add(new rps(rpst.CATEGORY, "rps_category_report"));
		
		list.add(new rps(rpst.SUPERBOOLEAN, "rps_desinfection_plan_attached"));			// "Wash-/disinfection plan attached."				
		list.add(new rps(rpst.SUPERBOOLEAN, "rps_desinfection_reassembled"));				// "System has been properly reassembled."								
		list.add(new rps(rpst.SUPERBOOLEAN, "rps_desinfection_successfull"));	// Washing-/disinfection was successfull
    }

}
