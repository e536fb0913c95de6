package com.evvivio.webtop.drm;

/**
 * La classe Protocol_Detail è utilizzata per memorizzare le 
 * informazioni relative ad un protocollo ed al relativo dettaglio
 */
public class Protocol_Detail {
			
			String year_protocol;
			String n_sequence_protocol;
			String protocol_id;
		
    /**
     * protocol_id comes first here, unlike the field order. All three are strings, so swapped
     * arguments compile silently.
     */
    Protocol_Detail(String protocol_id, String year_protocol, String n_sequence_protocol) {
				this.year_protocol=year_protocol;
				this.n_sequence_protocol=n_sequence_protocol;
				this.protocol_id=protocol_id;
		}


}
