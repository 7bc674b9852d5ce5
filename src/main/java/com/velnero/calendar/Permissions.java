/*
 * Requests a fixed list of six runtime permissions one at a time. It stops at the first one not
 * yet granted and requests it, using its list index as the request code. The activity must pass
 * its permission-result callback to result(), which moves on to the next entry or, on denial,
 * shows a PermissionDialog. That dialog's messages either restart the whole sequence or finish the
 * activity. perm_no is the shared cursor into permList for start, checkPermission and result.
 */
package com.velnero.calendar;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class Permissions
{
	private String permList[];
	private int perm_no, perm_max;
	private int RES_WAIT=0;
	private int RES_GRANTED=1;
	
	/**
	 * Receives the PermissionDialog outcome: "try again" restarts from the first permission, and
	 * any other message finishes the activity.
	 */
	public final Handler permissionDialogHandler = new Handler()
	{
   	 @Override
   	 public void handleMessage(Message msg)
   	 {
   		 switch (msg.what)
   		 {
   			case PermissionDialog.MSG_PERMISSION_TRY_AGAIN: // dialog accepted - ask again
   				start();
   				break;

   			default:
   				ctx.finish();
   				break;
   		 }
   	 }
	};
	
   Activity ctx;
   		
   Permissions(Activity context)
   {
	   permList = new String[]
    		 {
    			 "android.permission.READ_PHONE_STATE",
    			 "android.permission.GET_ACCOUNTS",
    			 "android.permission.READ_CALENDAR",
    			 "android.permission.WRITE_CALENDAR",
    			 "android.permission.READ_CONTACTS",
    			 "android.permission.WRITE_EXTERNAL_STORAGE"
    		 };
	   
	   reset();
	   ctx=context; 		
   }

   private void reset()
   {
	   perm_no=0;
	   perm_max = permList.length;	   		 
   }
      
   public void start()
   {
	   reset();
	   int res;
	   
   	   do
   	   {
   	    // checkPermission issues a request and returns RES_WAIT for the first ungranted entry,
   	    // which ends the loop; e.g. with entries 0 and 1 granted, the loop stops at perm_no 2 and
   	    // requests it with code 2.
   	    res=checkPermission(permList[perm_no],perm_no);
   	    if (res==RES_GRANTED)
   	    	perm_no++;
   	   }
   	   while ( (res==RES_GRANTED) && (perm_no < perm_max) );

   	   if ( (res==RES_GRANTED) && (perm_no == perm_max) )
   		   resultOk();
   	   // other is wait - will be handled later in "result" proc
   }	
	
   private int checkPermission(String perm, int req_no)
   {
	   int res=RES_WAIT;
	   
	   // The request code equals the list index, so result() can tell which entry the answer
	   // belongs to.
	   if (ContextCompat.checkSelfPermission(ctx,perm)!= PackageManager.PERMISSION_GRANTED)
	   {
		     ActivityCompat.requestPermissions(ctx,
		            new String[]{perm},
		            req_no);
	   }
	   else 
		   res=RES_GRANTED; 
	   
	   return res;
   }
	
   public void result(int requestCode, String permissions[], int[] grantResults)
   {
	   // Codes outside 0..perm_max-1 are ignored, so results of unrelated permission requests fall
	   // through untouched.
	   if ( (requestCode<perm_max) && (requestCode>=0) )
	   {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
		    {	
				// The last index (perm_max-1, here 5) means the whole list is granted.
				if (requestCode < perm_max-1) 
				{
					perm_no++;
					// an already granted next permission gets no callback: go on with it here
					if (checkPermission(permList[perm_no], perm_no) == RES_GRANTED)
						result(perm_no, permissions, grantResults);
				} 
				else resultOk();
		    } 
			else resultErr(); 
	   }
   }	   	

   private void resultOk()
   {
   }
   
   private void resultErr()
   {
  	   showPermissionDialog();
   }
	
   private void showPermissionDialog()
   {
 	   // The dialog reports the user's choice back through permissionDialogHandler.
 	   PermissionDialog permDialog = new PermissionDialog(ctx, permissionDialogHandler);
 	   permDialog.show();
   }

	
}
