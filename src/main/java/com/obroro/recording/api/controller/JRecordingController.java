package com.obroro.recording.api.controller;

import com.obroro.recording.api.dtos.JPage;
import com.obroro.recording.api.dtos.JRecordingDto;
import com.obroro.recording.api.dtos.JSessionRecordingDto;
import com.obroro.recording.api.entities.JCdr;
import com.obroro.recording.api.response.JResponse;
import com.obroro.recording.api.services.IRecordingService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller for the v1 recording endpoints. It serves a session-grouped ticket search and
 * raw recording files, and accepts cross-origin calls from any origin.
 */
@RestController
@RequestMapping("api/v1/recordings")
@CrossOrigin(origins = "*")
public class JRecordingController {

	@Autowired
	private IRecordingService recordingService;

	/**
	 * Number of protocols (sessions) per page, not tickets. It is also echoed back as the page
	 * size.
	 */
	@Value("${recording.page.size}")
	private int pageSize;

	/**
	 * Root directory for recording files. resolveRecordingFile keeps every served path inside it.
	 */
	@Value("${recording.path}")
	private String recordingPath;

	private static final Logger log = LoggerFactory.getLogger(JRecordingController.class);

	/**
	 * 
	 * Gets all tickets by sessions with pagination considering the given filters.
	 * 
	 * @param initialDate OPTIONAL - Start date for filtering tickets.
	 * @param finalDate   OPTIONAL - Final date for filtering tickets.
	 * @param linkedId    OPTIONAL - Session linkedId.
	 * @param source      OPTIONAL - Caller of a session.
	 * @param destination OPTIONAL - Recipient of a session.
	 * @param byExtension OPTIONAL - Comma-separated extensions to filter by.
	 * @param type        OPTIONAL - Calling type of a session.
	 * @param trunk       OPTIONAL - Trunk used in a session.
	 * @param accountCode OPTIONAL - Account code used in a session.
	 * @param route       OPTIONAL - Route used in a session.
	 * @param pag         OPTIONAL - The page to be displayed.
	 * @param dir         OPTIONAL - The sort direction.
	 * @return A list with all found tickets considering the given filters by
	 *         pagination.
	 */
	@GetMapping("/sessions")
	public ResponseEntity<JResponse<JPage>> readBySessions(
			@RequestParam(value = "initialDate", required = false) Long initialDate,
			@RequestParam(value = "finalDate", required = false) Long finalDate,
			@RequestParam(value = "linkedId", required = false) String linkedId,
			@RequestParam(value = "source", required = false) String source,
			@RequestParam(value = "destination", required = false) String destination,
			@RequestParam(value = "byExtension", required = false) String byExtension,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "trunk", required = false) String trunk,
			@RequestParam(value = "accountCode", required = false) String accountCode,
			@RequestParam(value = "route", required = false) String route,
			@RequestParam(value = "pag", defaultValue = "0") int pag,
			@RequestParam(value = "dir", defaultValue = "DESC") String dir) {

		Date iDate = null;
		Date fDate = null;

		// The explicit range applies only when both bounds are given. A single bound alone is
		// ignored.
		if ((initialDate != null) && (finalDate != null)) {
			iDate = new Date(initialDate);
			fDate = new Date(finalDate);
		} else if (linkedId == null || linkedId.isEmpty()) {
			// With no full range and no linkedId, the window defaults to midnight of the last
			// record's day, or today if there are none. With a linkedId and no full range, both
			// dates stay null.
			Calendar date = Calendar.getInstance();
			if(recordingService.readDateFromLastRecord() != null)
				date.setTime(recordingService.readDateFromLastRecord());

			date.set(Calendar.HOUR_OF_DAY, 0);
			date.set(Calendar.MINUTE, 0);
			date.set(Calendar.SECOND, 0);
			date.set(Calendar.MILLISECOND, 0);
			iDate = date.getTime();

			// The end is built from a fresh Calendar, so it is always today at 23:59:59. Example:
			// last record on day 3 and today is day 5 gives a window from day 3 00:00:00 to day 5
			// 23:59:59.
			date = Calendar.getInstance();
			date.set(Calendar.HOUR_OF_DAY, 23);
			date.set(Calendar.MINUTE, 59);
			date.set(Calendar.SECOND, 59);
			fDate = date.getTime();
		}

		List<String> listExtension = null;

		// split keeps inner empty entries and drops trailing ones: "a,,b," gives ["a","","b"]. An
		// empty parameter gives [""].
		if (byExtension != null) {
			listExtension = new ArrayList<>();
			listExtension.addAll(Arrays.asList(byExtension.split(",")));
		}

		// Sort.Direction.valueOf throws IllegalArgumentException for anything but ASC or DESC
		// after upper-casing. Paging sorts on the linked_id column.
		PageRequest pageRequest = PageRequest.of(pag, pageSize, Sort.Direction.valueOf(dir.toUpperCase()),
				"linked_id");

		log.info(
				"Searching tickets by filters:\ncallDate between {} and {}.\nlinkedId: {}\npage: {}\norder by: {}\ndirection: {}",
				iDate, fDate, linkedId, pag, dir.toUpperCase());

		// Paging is over protocols, so the totals below count sessions, not tickets.
		Page<String> page = recordingService.readProtocolsWithPage(iDate, fDate, linkedId, source, destination,
				listExtension, type, trunk, accountCode, route, pageRequest);

		List<JCdr> cdrs = null;

		// Skips the second query when the page holds no protocols.
		if (!page.getContent().isEmpty()) {
			cdrs = recordingService.readSessionsByProtocols(page.getContent());
		}

		// LinkedHashMap keeps the page order of the protocols in the response.
		Map<String, JSessionRecordingDto> map = new LinkedHashMap<>();

		// Initializes a map of session dtos to each found protocol.
		for (String protocol : page.getContent()) {
			map.put(protocol, new JSessionRecordingDto(protocol));
		}

		if (cdrs != null) {
			// Adds each corresponding ticket to its session.
			for (JCdr cdr : cdrs) {
				JRecordingDto ticketDto = cdrToRecordingDto(cdr);
				// Relies on every returned ticket's linkedId being a protocol of this page.
				// Otherwise get yields null.
				map.get(ticketDto.getLinkedId()).addRecordingDtoOnList(ticketDto);
			}

			// Sorts by sequence in ascending order the tickets list in each session.
			CompareTicketsBySequence cs = new CompareTicketsBySequence();

			for (Map.Entry<String, JSessionRecordingDto> entry : map.entrySet()) {
				JSessionRecordingDto value = entry.getValue();
				Collections.sort(value.getRecordings(), cs);
			}
		}

		// Creates a JPAge
		JPage jPage = new JPage();
		jPage.setContent(map.values());
		jPage.setTotalPages(page.getTotalPages());
		jPage.setTotalElements(page.getTotalElements());
		// Counts sessions on this page. A repeated protocol collapses into one map entry.
		jPage.setNumberOfElements(map.values().size());
		jPage.setSize(this.pageSize);
		jPage.setNumber(pag);
		jPage.setErrors("");

		JResponse<JPage> response = new JResponse<>();
		response.setData(jPage);
		return ResponseEntity.ok(response);
	}

	/**
	 * 
	 * Finds a recording file on disk and return it.
	 * 
	 * @param year          The file year.
	 * @param month         The file month.
	 * @param day           The file day.
	 * @param recordingFile The file name.
	 */
	@SuppressWarnings("deprecation")
	@GetMapping("/{year}/{month}/{day}/{recordingFile:.+}")
	public void readRecordingFile(@PathVariable("year") String year, @PathVariable("month") String month,
			@PathVariable("day") String day, @PathVariable("recordingFile") String recordingFile,
			HttpServletResponse response) {

		log.info("Searching recording file: {}", recordingFile);

		try {
			// Null means the path was malformed or resolved outside recordingPath. It is handled
			// like a missing file.
			File file = resolveRecordingFile(year, month, day, recordingFile);

			if (file != null && file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					IOUtils.copy(in, response.getOutputStream());
					response.flushBuffer();
				}
			} else {
				log.info("Recording file not found: {}", recordingFile);
				// A missing or rejected file is answered with 400, not 404.
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			}

		} catch (IOException ex) {
			// The error is only logged, and no status is set here.
			log.error("Error writing file to output stream. Filename '{}'. {}", recordingFile, ex);
		}
	}

	/**
	 * Joins the parts under recordingPath and normalizes them. Returns null when the result leaves
	 * the base or is the base itself. Example: base "/rec" with parts "a","b","..","../../x"
	 * normalizes to "/x", so null.
	 */
	private File resolveRecordingFile(String year, String month, String day, String recordingFile) {
		try {
			Path base = Paths.get(recordingPath + "/").toAbsolutePath().normalize();
			Path path = Paths.get(recordingPath + "/" + year + "/" + month + "/" + day + "/" + recordingFile)
					.toAbsolutePath().normalize();
			// Path.startsWith compares whole name elements, so "/rec2/f" is not inside "/rec".
			return path.startsWith(base) && !path.equals(base) ? path.toFile() : null;
		} catch (InvalidPathException ex) {
			return null;
		}
	}

	/**
	 * 
	 * Parses a cdr entity to a JRecordingDto.
	 * 
	 * @param cdr JCdr entity to be parsed.
	 * @return JRecordingDto.
	 */
	private JRecordingDto cdrToRecordingDto(JCdr cdr) {

		// Field-by-field copy. cdr.getDate() must be non-null.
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
		recordingDto.setRecordingFile(cdr.getRecordingFile());
		recordingDto.setSequence(cdr.getSequence());
		recordingDto.setTrunk(cdr.getTrunk());
		recordingDto.setAccountCode(cdr.getAccountCode());
		recordingDto.setStatusFile(cdr.getStatusFile());
		recordingDto.setRoute(cdr.getRoute());

		return recordingDto;
	}

	/**
	 * 
	 * Compares two JRecordingDtos.
	 *
	 */
	public class CompareTicketsBySequence implements Comparator<JRecordingDto> {

		@Override
		public int compare(JRecordingDto o1, JRecordingDto o2) {
			// Orders by ascending sequence. Every ticket needs a non-null sequence.
			return o1.getSequence().compareTo(o2.getSequence());
		}
	}
}
