package com.obroro.recording.api.controllers.v2;

import com.obroro.recording.api.dtos.JPage;
import com.obroro.recording.api.dtos.JRecordingDto;
import com.obroro.recording.api.dtos.JSessionRecordingDto;
import com.obroro.recording.api.entities.JCdr;
import com.obroro.recording.api.response.JResponse;
import com.obroro.recording.api.services.IRecordingService;
import com.obroro.recording.api.services.impl.JDiskInfoService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Version 2 recordings API. Sessions are listed one page at a time, each holding its recordings,
 * and single recording files can be checked.
 */
@RestController
@RequestMapping("api/v2/recordings")
@CrossOrigin(origins = "*")
public class JRecordingControllerV2 {

    @Autowired
    private IRecordingService recordingService;
    @Autowired
    private JDiskInfoService diskInfoservice;
    
    /**
     * Used both as the page size of the query and as the size reported back to the client.
     */
    @Value("${recording.page.size}")
    private int pageSize;

    private static final Logger log = LoggerFactory.getLogger(JRecordingControllerV2.class);

    /**
     * Pages through sessions (linked ids), then loads every recording of the sessions on that page
     * with a second query.
     */
    @GetMapping("/sessions")
    public ResponseEntity<JResponse<JPage>> readBySessions(@RequestParam(value = "initialDate", required = false) Long initialDate,
            @RequestParam(value = "finalDate", required = false) Long finalDate,
            @RequestParam(value = "linkedId", required = false) String linkedId,
            @RequestParam(value = "linkedIds", required = false) String linkedIds,
            @RequestParam(value = "source", required = false) String source,
            @RequestParam(value = "destination", required = false) String destination,
            @RequestParam(value = "byExtension", required = false) String byExtension,
            @RequestParam(value = "type", required = false) String type,
            @RequestParam(value = "trunk", required = false) String trunk,
            @RequestParam(value = "accountCode", required = false) String accountCode,
            @RequestParam(value = "pag", defaultValue = "0") int pag,
            @RequestParam(value = "dir", defaultValue = "DESC") String dir) {

    	Date iDate = null;
    	Date fDate = null;
        
    	// Use the given range; without one and without a linkedId, default to today
    	if (initialDate != null && finalDate != null) {
        	iDate = new Date(initialDate);
        	fDate = new Date(finalDate);
    	}else if(linkedId == null || linkedId.isEmpty()) {
    		// The default bounds are 00:00:00 and 23:59:59 of the current day in the JVM default
    		// time zone.
    		Calendar date = Calendar.getInstance();
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            iDate = date.getTime();
            date.set(Calendar.HOUR_OF_DAY, 23);
            date.set(Calendar.MINUTE, 59);
            date.set(Calendar.SECOND, 59);
            fDate = date.getTime();
    	}
    	
        List<String> listExtension = null;
    	// For example, "100,200" gives [100, 200]. "100,,200" keeps an empty entry, and trailing
    	// empty entries are dropped.
    	if(byExtension != null) {
            listExtension = new ArrayList<String>();
            listExtension.addAll(Arrays.asList(byExtension.split(",")));
        }
        
        List<String> protocolos =null;
    	if(linkedIds != null) {
    		protocolos = new ArrayList<String>();
    		protocolos.addAll(Arrays.asList(linkedIds.split(",")));
    	}

    	// Create pagination 
        PageRequest pageRequest = PageRequest.of(pag, pageSize, Sort.Direction.valueOf(dir.toUpperCase()), "linked_id");

        //Get protocols
        log.info("Searching tickets by filters:\ncallDate between {} and {}.\nlinkedId: {}\npage: {}\norder by: {}\ndirection: {}",
                iDate, fDate, linkedId,pag, dir.toUpperCase());

        Page<String> page = recordingService.readProtocolsWithPage(iDate, fDate, linkedId, protocolos, source,destination, listExtension,type, trunk, accountCode, pageRequest);

        //Get recordings
        List<JCdr> cdrs = null;
        // An empty page skips the second query, so its sessions (none) carry no recordings.
        if(!page.getContent().isEmpty())
        	cdrs = recordingService.readSessionsByProtocols(page.getContent());
        
        //Map sessions
        Map<String, JSessionRecordingDto> map = new LinkedHashMap<>();
        // LinkedHashMap keeps the page's linked-id order. A duplicate id on the page collapses
        // into one session.
        for(String protocol : page.getContent()) {
        	map.put(protocol, new JSessionRecordingDto(protocol));
        }

        if(cdrs != null) {

            for(JCdr cdr : cdrs){
                JRecordingDto ticketDto = cdrToRecordingDto(cdr);
                // Every returned CDR must carry a linkedId that is on this page.
                map.get(ticketDto.getLinkedId()).addRecordingDtoOnList(ticketDto);
            }

            //Sort sessions entries
            CompareTicketsBySequence cs = new CompareTicketsBySequence();
            for (java.util.Map.Entry<String, JSessionRecordingDto> entry : map.entrySet()) {
            	JSessionRecordingDto value = entry.getValue();
                // Recordings inside each session are ordered by ascending sequence.
                Collections.sort(value.getRecordings(), cs);
            }

        }

        JPage jPage = new JPage();
        jPage.setContent(map.values());
        jPage.setTotalPages(page.getTotalPages());
        jPage.setTotalElements(page.getTotalElements());
        // This counts sessions after collapsing, not raw rows.
        jPage.setNumberOfElements(map.values().size());
        jPage.setSize(pageSize);
        jPage.setNumber(pag);
        jPage.setErrors("");
        
        JResponse<JPage> response = new JResponse<JPage>();
        response.setData(jPage);
        
        return ResponseEntity.ok(response);
    }
    
    /**
     * Outcomes are always reported with HTTP 200. Failures are signalled only through the errors
     * list.
     */
    @PostMapping("/file/valid")
    public ResponseEntity<JResponse<JRecordingDto>> cdrValid(@RequestBody JRecordingDto body) {
    	List<String> errors = new ArrayList<String>();
    	log.info("Searching file valid :\nfile {}.", body);
    	JResponse<JRecordingDto> response = new JResponse<JRecordingDto>();
    	if(body != null && body.getRecordingFile() != null) {
            JCdr cdrResp = diskInfoservice.verifyRecordingFile(recordingDtoToCdr(body));
            // A null result from the disk check is reported as an internal error, with no data.
            if(cdrResp == null) {
            	errors.add("Error internal");
            	response.setErrors(errors);
            	return ResponseEntity.ok(response);
            }
            JRecordingDto recordingDto = cdrToRecordingDto(cdrResp);
            response.setData(recordingDto);
            return ResponseEntity.ok(response);
    	}
    	
    	if(body == null) errors.add("Body can't be null");
    	if(body.getRecordingFile() == null) errors.add("RecordinFile can't be null");
    	if(body == null) errors.add("id can't be null");
    	response.setErrors(errors);
    	
    	return ResponseEntity.ok(response);  
    }
    
    private JCdr recordingDtoToCdr(JRecordingDto dto) {
    	JCdr cdr = new JCdr();
    	cdr.setId(dto.getId());
    	cdr.setLinkedId(dto.getLinkedId());
    	// The DTO date is epoch milliseconds. It converts back through getTime in
    	// cdrToRecordingDto.
    	cdr.setDate(new Date(dto.getDate()));
    	cdr.setSource(dto.getSource());
    	cdr.setDestination(dto.getDestination());
    	cdr.setType(dto.getType());
    	cdr.setStatus(dto.getStatus());
    	cdr.setDuration(dto.getDuration());
    	cdr.setInfo(dto.getInfo());
    	cdr.setSequence(dto.getSequence());
    	cdr.setTrunk(dto.getTrunk());
    	cdr.setAccountCode(dto.getAccountCode());
    	cdr.setRecordingFile(dto.getRecordingFile());
    	cdr.setStatusFile(dto.getStatusFile());
    	return cdr;
    }
    
    private JRecordingDto cdrToRecordingDto(JCdr cdr) {
    	JRecordingDto recordingDto = new JRecordingDto();
    	recordingDto.setId(cdr.getId());
    	recordingDto.setLinkedId(cdr.getLinkedId());
    	recordingDto.setDate(cdr.getDate().getTime());
    	recordingDto.setSource(cdr.getSource());
    	recordingDto.setDestination(cdr.getDestination());
    	recordingDto.setType(cdr.getType());
    	recordingDto.setStatus(cdr.getStatus());
    	recordingDto.setDuration(cdr.getDuration());
    	recordingDto.setInfo(cdr.getInfo());
    	recordingDto.setSequence(cdr.getSequence());
    	recordingDto.setTrunk(cdr.getTrunk());
    	recordingDto.setAccountCode(cdr.getAccountCode());
    	recordingDto.setRecordingFile(cdr.getRecordingFile());
    	recordingDto.setStatusFile(cdr.getStatusFile());
    	return recordingDto;
    }
    
    /**
     * Sequences must be non-null, because compareTo is called on the first one directly.
     */
    public class CompareTicketsBySequence implements Comparator<JRecordingDto>{
        @Override
        public int compare(JRecordingDto first, JRecordingDto second){
            return first.getSequence().compareTo(second.getSequence());    
        }
    }
}
