// Title of the REMINDER SMS (kept with the message, not sent).
'Reminder of your visit';
