/*
 * Times a full read of one table over JDBC: it connects with settings from system properties, runs
 * a single ordered query, fetches every row with each column read as a string, and prints the row
 * count and elapsed milliseconds. All resources are closed only on the success path.
 */
package com.evvivio.pecbridge;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public class TestJdbc {
    
	public static void main(String[] args) throws Exception {
		Class.forName("org.postgresql.Driver");
		// Each connection setting can be overridden with an isaliseo.* system property.
		Connection con=DriverManager.getConnection(System.getProperty("isaliseo.url","jdbc:postgresql://192.168.253.3:5432/isaliseo"),System.getProperty("isaliseo.user","postgres"),System.getProperty("isaliseo.password","DB_PASSWORD"));
		Statement stmt=con.createStatement();
		ResultSet rs=stmt.executeQuery("select M1_KEY1, M1_KEY2COD, M1_KEY3SET, M1_KEY3DIAN, M1_KEY3MIS, M1_KEY3FILLER, M1_KEY3ALTEZZA, M1_KEY3MARCA, M1_KEY3VAR, M1_KEY3TIPOSC, M1_KEY3FILLER1, M1_KEY3COD, M1_DESCR, M1_KEY5_1, M1_LISTACQ, M1_LISTPREC, M1_LISTVIG, M1_DATALIST, M1_CODIVA, M1_CONTROP, M1_RAGGSTVEND, M1_COEFF_TR, M1_KEY4X, M1_KEY4E, M1_TIPOART, M1_RAGGSTACQ, M1_STAGION, M1_TUBELESS, M1_PERCENT, M1_PRACQ_2, M1_PRMEDIO_2, M1_PRCONS, M1_CODIVA_BIS, M1_DISTBA_PRODUZ, M1_DISTBA_PRZ_A, M1_DISTBA_PRZ_B, M1_DISTBA_PRZ_C, M1_DISTBA_PRZ_D, M1_DISTBA_IMPEGNO, M1_DISTBA_CONFEZ, M1_NUM_PEZZI_CELLA, M1_PESO_LORDO, M1_PESO_NETTO, M1_UNITA_IMBALLO, M1_LOTTO_RIORD, M1_NUM_PEZZI_CONFEZ, M1_DIMENS_IMBALLO_1, M1_DIMENS_IMBALLO_2, M1_DIMENS_IMBALLO_3, M1_VAL_01, M1_VAL_02, M1_VAL_03, M1_VAL_04, M1_VAL_05, M1_VAL_06, M1_VAL_07, M1_VAL_08, M1_VAL_09, M1_VAL_10, M1_FORNITORE, M1_GG_RIORDINO, M1_LOTTO_RIORD_INT, M1_CONTROP_ACQ, M1_QUANT_PADELLATA, M1_QUANT_CONF_LOTTI, M1_GG_MM_VALIDITA, M1_SI_NO_PADELLATE, M1_SI_NO_GEST_LOTTI, M1_SI_NO_CERT_PUREZZA, M1_TIPO_GG_MM_VALIDITA, M1_TIPO_ACQUISIZIONE, M1_TIPO_VALOR_PRODUZIONE, M1_SI_NO_QUARANTENA, M1_CAMPO_DA_7, M1_RICETTA_STANDARD, M1_SI_NO_ESPORTAZIONI, M1_ELE_DA_TRE_1, M1_ELE_DA_TRE_2, M1_ELE_DA_TRE_3, M1_ELE_DA_TRE_4, M1_ELE_DA_DUE_1, M1_ELE_DA_DUE_2, M1_ELE_DA_DUE_3, M1_ELE_DA_DUE_4, M1_DISTBA_PRODUZ6, M1_KEY6COD from SIMAGANA                        where (M1_KEY1 >=  '' )  order by M1_KEY1");
		// Timing starts after the query has run, so it measures row fetching, not query execution.
		long millis=System.currentTimeMillis();
		System.out.println("start");
		int n=0;
		while(rs.next()) {
			// Reads columns 1 through 85 of every row so that each value is fetched.
			for (int i=1;i<86;i++) {
				rs.getString(i);
			}
			n++;
		}
		System.out.println(n+" records in "+(System.currentTimeMillis()-millis)+"ms");
		rs.close();
		stmt.close();
		con.close();
		
	}

}
