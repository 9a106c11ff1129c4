/*
 * Reads call detail records for the recording API. Paged protocol lists come from repository
 * queries chosen by which list filters are null. Paged records come from a JPA Criteria
 * specification built from the optional filters. The class also returns the latest record date and
 * a count within a date range.
 */
package com.obroro.recording.api.services.impl;

import com.obroro.recording.api.entities.JCdr;
import com.obroro.recording.api.repositories.ICdrRepository;
import com.obroro.recording.api.services.IRecordingService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class JRecordingServiceImpl implements IRecordingService {
	
	@Autowired
	private ICdrRepository cdrRepository;
	
	/**
	 * Picks one of two repository overloads. A null byExtension drops the extension filter, while
	 * any non-null list, even an empty one, is passed to the query. All other arguments, null or
	 * not, go to the repository unchanged.
	 */
	@Override
	public Page<String> readProtocolsWithPage(Date initialDate, Date finalDate, String linkedId, String source, String destination, List<String> byExtension,
			String type, String trunk, String accountCode, String route, PageRequest pageRequest) {
		
		if(byExtension == null){
			return cdrRepository.readTicketsWithPage(initialDate, finalDate, linkedId, source, destination, type, trunk, accountCode, route, pageRequest);
		}
		
		return cdrRepository.readTicketsWithPage(initialDate, finalDate, linkedId, source, destination, byExtension, type, trunk, accountCode, route, pageRequest);
	}

	@Override
	public Page<String> readProtocolsWithPage(Date initialDate, Date finalDate, String linkedId, List<String> protocolos, String source, String destination, List<String> byExtension,
			String type, String trunk, String accountCode, String route, PageRequest pageRequest) {
		
		// A null protocolos uses the linkedId-based queries. A non-null list uses the
		// protocol-list queries, which do not receive linkedId. byExtension then selects the
		// variant with or without the extension filter, exactly as in the other overload.
		if(protocolos == null){
			
			if(byExtension == null){				
				return cdrRepository.readTicketsWithPage(initialDate, finalDate, linkedId, source, destination, type, trunk, accountCode, route, pageRequest);
			}else{
				return cdrRepository.readTicketsWithPage(initialDate, finalDate, linkedId, source, destination, byExtension, type, trunk, accountCode, route, pageRequest);
			}			
		}else{
			
			if(byExtension == null){					
				return cdrRepository.readTicketsByProtocolsWithPage(initialDate, finalDate, protocolos, source, destination, type, trunk, accountCode, route, pageRequest);
			}else{
				return cdrRepository.readTicketsByProtocolsWithPage(initialDate, finalDate, protocolos, source, destination, byExtension, type, trunk, accountCode, route, pageRequest);
			}				
		}

	}

	@Override
	public List<JCdr> readSessionsByProtocols(List<String> protocols) {
		return cdrRepository.findSessionByProtocols(protocols);
	}

	/**
	 * The date range is required and inclusive at both ends (SQL between). Only records whose
	 * recordingFile is not the empty string are returned. Each other non-null argument adds one
	 * equality condition, and all conditions are combined with AND.
	 */
	@Override
	public Page<JCdr> readByFilters(Date initialDate, Date finalDate, String linkedId, String source, String destination, String type, String route, PageRequest pageRequest) {
		return cdrRepository.findAll(new Specification<JCdr>() {
			
			@Override
			public Predicate toPredicate(Root<JCdr> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
				final List<Predicate> predicates = new ArrayList<Predicate>();
			    final Path<Date> dateEntryPath = root.get("date");
			    predicates.add(cb.between(dateEntryPath, initialDate, finalDate));
			    predicates.add(cb.notEqual(root.get("recordingFile"), ""));
			    
			    if(linkedId != null) {
			    	predicates.add(cb.equal(root.get("linkedId"), linkedId));
				}
				
				if(source != null) {
					predicates.add(cb.equal(root.get("source"), source));
				}
				
				if(destination != null) {
					predicates.add(cb.equal(root.get("destination"), destination));
				}
				
				// type and route are lowercased before comparison, so an argument "OUT" is matched
				// against a stored "out".
				if(type != null) {
					predicates.add(cb.equal(root.get("type"), type.toLowerCase()));
				}
				
				if(route != null) {
					predicates.add(cb.equal(root.get("route"), route.toLowerCase()));
				}
		        return cb.and(predicates.toArray(new Predicate[0]));
			}
		}, pageRequest);
	}

	@Override
	public Date readDateFromLastRecord() {
		return cdrRepository.readDateFromLastRecord();
	}

	/**
	 * Counts every record in the inclusive date range without the recordingFile condition used by
	 * readByFilters. For the same dates it can therefore be larger than the total paged by
	 * readByFilters.
	 */
	@Override
	public long countRecordingsBetweenDates(Date initialDate, Date finalDate) {
		return cdrRepository.count(new Specification<JCdr>() {
			
			@Override
			public Predicate toPredicate(Root<JCdr> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
				final List<Predicate> predicates = new ArrayList<Predicate>();
			    final Path<Date> dateEntryPath = root.get("date");
			    predicates.add(cb.between(dateEntryPath, initialDate, finalDate));
			    
		        return cb.and(predicates.toArray(new Predicate[0]));
			}
		});
	}
	 
	
}
