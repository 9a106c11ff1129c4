/*
 * Gives Spring Data access to the cdr table of call records. The ticket queries return linked ids
 * one page at a time, keeping an id when one of its rows matches every given filter and some row
 * of the id has a recording file. Each nullable filter is skipped when its parameter is null. The
 * other methods fetch all rows of chosen sessions and page through recorded rows whose status_file
 * is empty, in id order. They also update a row's recording file and status together and read the
 * newest or oldest date.
 */
package com.obroro.recording.api.repositories;

import com.obroro.recording.api.entities.JCdr;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ICdrRepository extends JpaRepository<JCdr, Long>, JpaSpecificationExecutor {

    /**
     * Derived query returning at most 1000 rows with id above the given id and date at or after
     * the given date, in ascending id. A caller can step forward by passing the last id it saw.
     */
    @Transactional(readOnly = true)
    List<JCdr> findTop1000ByIdGreaterThanAndDateGreaterThanEqualOrderByIdAsc(Long id, Date date);

    /**
     * The inner select keeps linked ids where a single row matches all filters. Text filters use
     * LIKE with wildcards on both sides, so source "55" matches "1550". The byExtension clause has
     * no null guard, so only rows whose source or destination is in that list pass. The outer
     * select then keeps the ids that have some row with a non-null recording_file, grouping so
     * each id appears once.
     */
    @Query(value = "select linked_id from cdr where linked_id in " +
            "(SELECT linked_id FROM cdr WHERE TRUE and (:initialDate is null or cdr._date >= :initialDate) and (:finalDate is null or cdr._date <= :finalDate) " +
            "and (:linked_id is null or cdr.linked_id LIKE %:linked_id%) and (:source is null or cdr._source LIKE %:source%) and (:destination is null or cdr.destination LIKE %:destination%) " +
            "and (cdr._source in :byExtension or cdr.destination in :byExtension) " +
            "and (:type is null or cdr._type LIKE %:type%) and (:trunk is null or cdr.trunk LIKE %:trunk%) and (:accountCode is null or cdr.account_code LIKE %:accountCode%) " +
            "and (:route is null or cdr.route LIKE %:route%) " +
            "GROUP BY linked_id ) and cdr.recording_file is not null group by linked_id", nativeQuery = true)
    Page<String> readTicketsWithPage(@Param("initialDate") Date initialDate, @Param("finalDate") Date finalDate, @Param("linked_id") String linked_id,
                                     @Param("source") String source, @Param("destination") String destination, @Param("byExtension") List<String> byExtension,
                                     @Param("type") String type, @Param("trunk") String trunk, @Param("accountCode") String accountCode,
                                     @Param("route") String route, Pageable pageable);

    /**
     * Same query without the byExtension clause, so source and destination are not limited to a
     * list of extensions; the overload is chosen by leaving that list argument out.
     */
    @Query(value = "select linked_id from cdr where linked_id in " +
            "(SELECT linked_id FROM cdr WHERE TRUE and (:initialDate is null or cdr._date >= :initialDate) and (:finalDate is null or cdr._date <= :finalDate) " +
            "and (:linked_id is null or cdr.linked_id LIKE %:linked_id%) and (:source is null or cdr._source LIKE %:source%) and (:destination is null or cdr.destination LIKE %:destination%) " +
            "and (:type is null or cdr._type LIKE %:type%) and (:trunk is null or cdr.trunk LIKE %:trunk%) and (:accountCode is null or cdr.account_code LIKE %:accountCode%) " +
            "and (:route is null or cdr.route LIKE %:route%) " +
            "GROUP BY linked_id ) and cdr.recording_file is not null group by linked_id", nativeQuery = true)
    Page<String> readTicketsWithPage(@Param("initialDate") Date initialDate, @Param("finalDate") Date finalDate, @Param("linked_id") String linked_id,
                                     @Param("source") String source, @Param("destination") String destination,
                                     @Param("type") String type, @Param("trunk") String trunk, @Param("accountCode") String accountCode,
                                     @Param("route") String route, Pageable pageable);

    /**
     * Matches linked ids by exact membership in the protocols list instead of by LIKE, and keeps
     * the extension restriction.
     */
    @Query(value = "select linked_id from cdr where linked_id in " +
            "(SELECT linked_id FROM cdr WHERE TRUE and (:initialDate is null or cdr._date >= :initialDate) and (:finalDate is null or cdr._date <= :finalDate) " +
            "and (cdr.linked_id in :protocolos) and (:source is null or cdr._source LIKE %:source%) and (:destination is null or cdr.destination LIKE %:destination%) " +
            "and (cdr._source in :byExtension or cdr.destination in :byExtension) " +
            "and (:type is null or cdr._type LIKE %:type%) and (:trunk is null or cdr.trunk LIKE %:trunk%) and (:accountCode is null or cdr.account_code LIKE %:accountCode%) " +
            "and (:route is null or cdr.route LIKE %:route%) " +
            "GROUP BY linked_id ) and cdr.recording_file is not null group by linked_id", nativeQuery = true)
    Page<String> readTicketsByProtocolsWithPage(
            @Param("initialDate") Date initialDate,
            @Param("finalDate") Date finalDate,
            @Param("protocolos") List<String> protocols,
            @Param("source") String source,
            @Param("destination") String destination,
            @Param("byExtension") List<String> byExtension,
            @Param("type") String type,
            @Param("trunk") String trunk,
            @Param("accountCode") String accountCode,
            @Param("route") String route,
            Pageable pageable);

    /**
     * Protocol-list variant without the extension restriction.
     */
    @Query(value = "select linked_id from cdr where linked_id in " +
            "(SELECT linked_id FROM cdr WHERE TRUE and (:initialDate is null or cdr._date >= :initialDate) and (:finalDate is null or cdr._date <= :finalDate) " +
            "and (cdr.linked_id in :protocolos) and (:source is null or cdr._source LIKE %:source%) and (:destination is null or cdr.destination LIKE %:destination%) " +
            "and (:type is null or cdr._type LIKE %:type%) and (:trunk is null or cdr.trunk LIKE %:trunk%) and (:accountCode is null or cdr.account_code LIKE %:accountCode%) " +
            "and (:route is null or cdr.route LIKE %:route%) " +
            "GROUP BY linked_id ) and cdr.recording_file is not null group by linked_id", nativeQuery = true)
    Page<String> readTicketsByProtocolsWithPage(
            @Param("initialDate") Date initialDate,
            @Param("finalDate") Date finalDate,
            @Param("protocolos") List<String> protocols,
            @Param("source") String source,
            @Param("destination") String destination,
            @Param("type") String type,
            @Param("trunk") String trunk,
            @Param("accountCode") String accountCode,
            @Param("route") String route,
            Pageable pageable);

    /**
     * Returns every row of the given sessions, whether or not that row has a recording file.
     */
    @Transactional(readOnly = true)
    @Query(value = "SELECT * FROM cdr WHERE linked_id IN :protocols", nativeQuery = true)
    List<JCdr> findSessionByProtocols(@Param("protocols") List<String> protocols);

    /**
     * Rows with a recording file whose status_file LIKE '' (no wildcard, so only the empty string
     * matches), with id at or above afterId and date strictly before beforeDate. A null bound is
     * dropped.
     */
    @Query(value = "select * from cdr WHERE TRUE" +
            " and (:afterId is null or cdr.id >= :afterId) and (:beforeDate is null or cdr._date < :beforeDate)" +
            " and (cdr.recording_file is not null) and (cdr.status_file LIKE '') ", nativeQuery = true)
    Page<JCdr> readTicketsBeforeDate(@Param("afterId") Long afterId, @Param("beforeDate") Date beforeDate, Pageable pageable);

    /**
     * Lowest id among recorded rows with an empty status_file; SQL min over no rows gives null.
     */
    @Query(value = "select min(id) from cdr WHERE TRUE" +
            " and (cdr.status_file = '') and (cdr.recording_file is not null) ", nativeQuery = true)
    Long readMinIdWhereStatusFileEmpty();

    /**
     * Oldest date among the same rows; null when there are none.
     */
    @Query(value = "select min(_date) from cdr WHERE TRUE" +
            " and (cdr.status_file = '') " +
            " and (cdr.recording_file is not null) ", nativeQuery = true)
    Date readMinDateWhereStatusFileEmpty();

    @Transactional
    @Modifying
    @Query("update JCdr c set c.recordingFile = :recordingFile, c.statusFile = :statusFile where c.id = :id")
    void updateRecordingFileAndStatusFile(@Param("recordingFile") String recordingFile, @Param("statusFile") String statusFile, @Param("id") Long id);

    /**
     * Date of the row with the highest id, which need not be the latest date; null when the table
     * is empty.
     */
    @Query(value = "select cdr._date from cdr order by cdr.id desc limit 1", nativeQuery = true)
    Date readDateFromLastRecord();
}
