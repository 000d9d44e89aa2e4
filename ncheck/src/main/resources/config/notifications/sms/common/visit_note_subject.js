// Title of the VISIT_NOTE SMS (kept with the message, not sent).
'Note on your visit';
