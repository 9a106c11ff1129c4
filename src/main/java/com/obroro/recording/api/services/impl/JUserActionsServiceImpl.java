/*
 * Records user actions with the current time and pages through them with a Criteria specification
 * that combines a date range with optional username, action and linkedId filters.
 */
package com.obroro.recording.api.services.impl;

import com.obroro.recording.api.entities.JUserActions;
import com.obroro.recording.api.enums.EActions;
import com.obroro.recording.api.repositories.IUserActionsRepository;
import com.obroro.recording.api.services.IUserActionsService;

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
public class JUserActionsServiceImpl implements IUserActionsService {

	@Autowired
	private IUserActionsRepository userActionsRepository;
	
	/**
	 * Dates are epoch milliseconds. A null start becomes the epoch (0), and a null end becomes the
	 * moment the predicate is built, so with both null every action up to now matches. The range
	 * is inclusive, and each non-null filter adds one equality condition, all combined with AND.
	 */
	@Override
	public Page<JUserActions> readByFilters(Long initialDateLong, Long finalDateLong, String username, EActions action, String linkedId, PageRequest pageRequest) {
		return userActionsRepository.findAll(new Specification<JUserActions>() {
			@Override
			public Predicate toPredicate(Root<JUserActions> root, CriteriaQuery<?> criteriaQuery, CriteriaBuilder criteriaBuilder) {
			    final List<Predicate> predicates = new ArrayList<Predicate>();
			    Date initialDate = initialDateLong == null ? new Date(0) : new Date(initialDateLong);
				Date finalDate = finalDateLong == null ? new Date() : new Date(finalDateLong);
			    
				final Path<Date> dateEntryPath = root.get("date");
			    predicates.add(criteriaBuilder.between(dateEntryPath, initialDate, finalDate));
			    
				if(username != null) {
					predicates.add(criteriaBuilder.equal(root.get("username"), username));
				}
				
				if(action != null) {
					predicates.add(criteriaBuilder.equal(root.get("action"), action));
				}
				
				if(linkedId != null) {
					predicates.add(criteriaBuilder.equal(root.get("linkedId"), linkedId));
				}

			    return criteriaBuilder.and(predicates.toArray(new Predicate[0]));				
			}
		}, pageRequest);
	}

	/**
	 * Stamps the action with the current time. saveAndFlush flushes the insert to the database
	 * during the call rather than leaving it to the end of the transaction.
	 */
	@Override
	public void createUserAction(String username, EActions action, String linkedId) {
		JUserActions userAction = new JUserActions();
		userAction.setDate(new Date());
		userAction.setUsername(username);
		userAction.setAction(action);
		userAction.setLinkedId(linkedId);
		
		userActionsRepository.saveAndFlush(userAction);
	}

}
