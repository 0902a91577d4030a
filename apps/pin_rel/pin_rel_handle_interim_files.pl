#!/usr/bin/perl
# pin_rel_handle_interim_files.pl: the REL's success and failure script.
# Arguments (RELServices.processSuccessFailureScript): input file, interim
# directory, flags (1 failure, 2 success). Either way it removes the interim
# files of the input file: <name>.*.blk, .ctl, .log, .bad, .discard and <name>.trn.
use strict;
use warnings;

my ($input, $interim, $flags) = @ARGV;
die "usage: $0 input_file interim_dir flags\n" unless defined $flags;
my $name = $input;
$name =~ s{.*/}{};
opendir(my $dir, $interim) or die "cannot read $interim: $!\n";
my @interim_files = grep { /^\Q$name\E\.(.+\.)?(blk|ctl|log|bad|discard|trn)$/ } readdir($dir);
closedir($dir);
foreach my $file (@interim_files) {
	unlink("$interim/$file") or die "cannot remove $interim/$file: $!\n";
}
exit 0;
