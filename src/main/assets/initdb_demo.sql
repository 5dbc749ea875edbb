-- Demo account and lesson for a fresh install; DBHelper runs each line that starts with "insert".
insert into ev_user (uid, email, nickname, pwd) values ('demo_user_id', 'demo', '示范用户', 'demo');
insert into ev_lesson (lid, lname, ltotal, ldes, ldown, ltype) values ('demo_lesson_id', 'Demo示范课程', 24, '24个常用英语单词，离线即可学习的示范课程。', 24, 0);
insert into ev_user_lesson (ulid, uid, lid, ctime) values ('demo_user_lesson_id', 'demo_user_id', 'demo_lesson_id', 0);
insert into ev_user_config (uid, prop, prop_value) values ('demo_user_id', 'lesson_learning', 'demo_user_lesson_id');
insert into ev_user_config (uid, prop, prop_value) values ('demo_user_id', 'StudyMode', 'MultiChoiceMode');
