// Title of the APPOINTMENT SMS (kept with the message, not sent).
'Your visit';
