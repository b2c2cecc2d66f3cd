/*
 * Parses the service's array of partner menu entries into LinkMenu items, which carry the
 * GenericMenu fields.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinkMenu extends GenericMenu{
	public static final String TAG = "LinksMenu";
	public static final String PartnerService_URL = "WSPartners.asmx/getUserPartnerMenus";

	public LinkMenu(){
		
	}
	
	public static ArrayList<LinkMenu> parseJsonList( String jsonString ){

		ArrayList<LinkMenu> linkmenu = new ArrayList<LinkMenu>();

		try {

			JSONArray jsonArray = new JSONArray( jsonString );

			for( int i = 0 ; i < jsonArray.length() ; i++ ){

				JSONObject item = jsonArray.getJSONObject( i );
				LinkMenu link = new LinkMenu();

				link.title          = item.getString( "MenuTitle" );
				link.name           = item.getString( "MenuName" );
				link.systemFunction = item.getString( "SystemFunction" );
				link.link           = item.getString( "Link" );
				link.id             = item.getString( "MenuId" );
				// parseCommonAttributes fills the fields shared with other menus. Its result is
				// cast back, so it must return a LinkMenu. Any missing key stops the loop, and the
				// items parsed so far are returned.
				link 				= (LinkMenu) parseCommonAttributes( item, link );

				linkmenu.add( link );
			}

		} catch ( Exception jEx ){
			jEx.printStackTrace();
		}

		return linkmenu;
	}
}
