package com.evvivio.webtop.drm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
* Classe di utilita'
* Operazioni di somma e sottrazione tra numeri floating
*/
public class UtilHours
{
  /**
  * Metodo per sommare due numeri floating che rappresentano delle ore
  * @param uno
  * @param due
  * @return double: contente la sommean delle ore
  * 
  */
  public static double sommaOreMinuti(double uno, double due)
  {
	  int minutiUno = 0;
	  int minutiDue = 0;
	  int sommaMinuti = 0;
	  double sommaConvertita = 0;
	  double sommaArrotondata = 0;
	  
	  minutiUno = convertiInMinuti(uno);
	  minutiDue = convertiInMinuti(due);
	  sommaMinuti = minutiUno + minutiDue;
	  sommaConvertita = convertiInOre(sommaMinuti);
	  
      // arrotonda al numero di decimali voluti
      sommaArrotondata = arrotondaNew(sommaConvertita);
	  return sommaArrotondata;
  }
  
  /**
  * Metodo per sottrarre due numeri floating che rappresentano delle ore
  * @param uno
  * @param due
  * @return double: contente la differenza delle ore
  * 
  */
  public static double sottraiOreMinuti(double uno, double due)
  {
	  int minutiUno = 0;
	  int minutiDue = 0;
	  int differenzaMinuti = 0;
	  double differenzaConvertita = 0;
	  double differenzaArrotondata = 0;
	  
	  minutiUno = convertiInMinuti(uno);
	  minutiDue = convertiInMinuti(due);
	  differenzaMinuti = minutiUno - minutiDue;
	  differenzaConvertita = convertiInOre(differenzaMinuti);
	 
	   //arrotonda al numero di decimali voluti
	   differenzaArrotondata = arrotondaNew(differenzaConvertita);
	   
	  return differenzaArrotondata;
  }
  
  /**
  * Metodo per il calcolo della conversione da minuti ad ore
  * @param minuti
  * @return double: contiene il risultato della conversione in ore
  * 
  */
  public static double convertiInOre(int minuti)
  {
	  double ore = 0;
	  double appoMinuti = 0;
	  int risultatoInOre = 0;
	  int restoInMinuti = 0;
	  risultatoInOre = minuti / 60;
	  restoInMinuti = minuti - (risultatoInOre * 60);
	  appoMinuti = (double) restoInMinuti / 100;
	  ore = risultatoInOre + appoMinuti;
	  return ore;
  }
  
  
  /**
  * Metodo per il calcolo della conversione da ore a minuti
  * @param ore
  * @return int :contente il risultato della convesione in minuti
  */ 
  public static int convertiInMinuti(double ore)
  {
	  int minuti = 0;
	  int parteIntera = 0; // contiene la parte intera del numero floating
	  int parteInteraInMinuti = 0; // contiene la parte intera della convertita in minuti
	  int parteDecimaleInMinuti = 0; // contiene la parte decimale del numero floating
	  
	  
	  BigDecimal bigOre = new BigDecimal(String.valueOf(ore));
	  BigDecimal bigCento = new BigDecimal("100");
	  BigDecimal bigMoltip = new BigDecimal("0");

	  bigMoltip = bigOre.multiply(bigCento); //il BigDecimal multiplicato per 100
	  parteIntera = (int) ore;
	  parteInteraInMinuti = parteIntera * 60;

	   double appo = bigMoltip.intValue();
	   int appoInt = (int) appo;
	   parteDecimaleInMinuti = appoInt % 100;
	  minuti = parteInteraInMinuti + parteDecimaleInMinuti;
	  return minuti;
  }

  public static double arrotonda(double numero, int nCifreDecimali) 
   {
   return Math.round(numero * Math.pow(10, nCifreDecimali)) / Math.pow(10, nCifreDecimali);
   }
  public static double arrotondaNew(double numero) 
   {	   
   return new BigDecimal(String.valueOf(numero)).setScale(2, RoundingMode.FLOOR).doubleValue();
   }
  
  public static String roundHour(double hour){
	  int  h=(int)hour;
	  double d=sottraiOreMinuti(hour, h);
	  if(d>=0 && d<=0.14) d=0.00;
	  else if(d>=0.15 && d<=0.29) d=0.15;
	  else if(d>=0.30 && d<=0.44) d=0.30;
	  else if(d>=0.45 && d<=0.59) d=0.45; 
	  double r=sommaOreMinuti(h,d);
	  return r+"";
  } 
  
  public static ArrayList<String> getDaysInDate(String fromtime,String totime,String end){
	  ArrayList<String> list = new ArrayList<String>();
	  String f[]=fromtime.split("-");
	  String t[]=totime.split("-");
	  String e[]=end.split("-");
	  
	  Calendar from=Calendar.getInstance();
	  from.set(Calendar.DATE, Integer.parseInt(f[0]));
	  from.set(Calendar.MONTH, Integer.parseInt(f[1])-1);
	  from.set(Calendar.YEAR, Integer.parseInt(f[2]));
	  
	  Calendar to=Calendar.getInstance();
	  to.set(Calendar.DATE, Integer.parseInt(t[0]));
	  to.set(Calendar.MONTH, Integer.parseInt(t[1])-1);
	  to.set(Calendar.YEAR, Integer.parseInt(t[2]));
	  
	  Calendar en=Calendar.getInstance();
	  en.set(Calendar.DATE, Integer.parseInt(e[2]));
	  en.set(Calendar.MONTH, Integer.parseInt(e[1])-1);
	  en.set(Calendar.YEAR, Integer.parseInt(e[0]));
	  
	  while(from.before(to) || from.equals(to)){
		  if(from.after(en))   break;
		   
		  int d=from.get(Calendar.DATE);
		  int m=from.get(Calendar.MONTH)+1;
		  int y=from.get(Calendar.YEAR);
		  
		  String dd=d+"";
		  String mm=m+"";
		  if(d<10) dd="0"+d;
		  if(m<10) mm="0"+m;
		  String x=dd+"-"+mm+"-"+y;
		  list.add(x);
		  from.add(Calendar.DATE, 1);
	  }
	  
	  return list;

	  
  }

  public static boolean checkHour(String fromtime,String hour,String tollerance){
	  boolean success=true;
	  Calendar f=Calendar.getInstance();
	  Calendar c=Calendar.getInstance();
	  if(fromtime!=null){
		  String h[] = fromtime.split(":");
			  if(h.length>0){
				  c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(h[0]));
				  c.set(Calendar.MINUTE, Integer.parseInt(h[1]));
				  c.set(Calendar.SECOND, 0);
				  c.set(Calendar.MILLISECOND,0);
			  }
	  }
	  if(hour!=null){
		  String h[] = hour.split(":");
			  if(h.length>0){
				  f.set(Calendar.HOUR_OF_DAY, Integer.parseInt(h[0]));
				  f.set(Calendar.MINUTE, Integer.parseInt(h[1]));
				  f.set(Calendar.SECOND, 0);
				  f.set(Calendar.MILLISECOND,0);
			  }
	  }
	  
	  int hour_hour=0;
	  int minute_hour=0;
	if(tollerance!=null && !tollerance.equals("")){
		  if(tollerance.contains(".")){
			  int x=tollerance.indexOf(".");
			  if(x>0){
				  hour_hour=Integer.parseInt(tollerance.substring(0,x));
				  minute_hour=Integer.parseInt(tollerance.substring(x+1));
			  }
		  }else hour_hour=Integer.parseInt(tollerance);
	  }
	  
	  Calendar min=(Calendar)f.clone();

	  min.add(Calendar.HOUR,-1*hour_hour);
	  min.add(Calendar.MINUTE, -1*minute_hour);

	  Calendar max=(Calendar)f.clone();
	  max.add(Calendar.HOUR,hour_hour);
	  max.add(Calendar.MINUTE, minute_hour);
	  
	  if(c.before(min) || c.after(max))
		  success=false;
	  return success;
  }
  
  public static String setOutput(String value){
  	if(value.equals("0.00")){
  		value="";
  	}
  	return value;
  }
  
  public static String formatString(String value){
  	DecimalFormat df=new DecimalFormat("0.00");
  	if(value!=null && !value.equals("")){
	  	Double d=Double.parseDouble(value);
	  	value=df.format(d);
  	}
  	return value;
  }
  
}
